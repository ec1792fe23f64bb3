package app.altalio.warehouse.futures.tasks

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * After a detection, frames are skipped for this long, so one barcode held in view is counted once.
 */
private const val DETECTION_PAUSE_MS = 1_500L

/**
 * Full-screen camera preview that decodes barcodes from its frames. Each detected code goes to
 * onBarcodeDetected on the main thread; the close button and system back call onClose.
 */
@Composable
fun BarcodeScannerCamera(
    onBarcodeDetected: (String) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val currentOnBarcodeDetected by rememberUpdatedState(onBarcodeDetected)
    val camera = remember(context) { BarcodeCamera(context) { currentOnBarcodeDetected(it) } }

    DisposableEffect(camera) {
        onDispose { camera.stop() }
    }

    BackHandler(onBack = onClose)

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { viewContext ->
                TextureView(viewContext).apply { surfaceTextureListener = camera }
            },
            modifier = Modifier.fillMaxSize()
        )
        IconButton(
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(16.dp),
            content = BarcodeScannerCameraContent.closeScannerIcon
        )
    }
}

/**
 * Decodes one frame given as luminance bytes (one byte a pixel, row after row), as the Y plane
 * of a camera frame is. The frame is tried as it is and then turned by 90°, so a barcode held
 * across the sensor is read too. Returns the code's text, or null when none is found.
 */
fun decodeBarcodeFrame(width: Int, height: Int, luminance: ByteArray): String? {
    return decodeLuminance(width, height, luminance)
        ?: decodeLuminance(height, width, rotateClockwise(width, height, luminance))
}

private fun decodeLuminance(width: Int, height: Int, luminance: ByteArray): String? {
    val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
    return try {
        MultiFormatReader().decode(
            BinaryBitmap(HybridBinarizer(source)),
            mapOf(DecodeHintType.TRY_HARDER to true)
        ).text
    } catch (_: NotFoundException) {
        null
    }
}

private fun rotateClockwise(width: Int, height: Int, luminance: ByteArray): ByteArray {
    val rotated = ByteArray(luminance.size)
    for (y in 0 until height) {
        for (x in 0 until width) {
            rotated[x * height + (height - 1 - y)] = luminance[y * width + x]
        }
    }
    return rotated
}

/**
 * Opens the first back camera (or any camera) through camera2 once the preview texture is ready,
 * shows its preview there and reads its frames through an ImageReader. Without a camera, or
 * without the permission, nothing opens and the preview stays black. Camera callbacks run on the
 * main thread, like stop(), so a camera that opens after stop() is closed at once; only the frames
 * are read on the background thread.
 */
private class BarcodeCamera(
    private val context: Context,
    private val onDetected: (String) -> Unit
) : TextureView.SurfaceTextureListener {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var thread: HandlerThread? = null
    private var frameHandler: Handler? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var pausedUntil = 0L
    private var stopped = false

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        start(texture)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        stop()
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    @SuppressLint("MissingPermission")
    private fun start(texture: SurfaceTexture) {
        if (stopped || thread != null) return
        try {
            val manager = context.getSystemService(CameraManager::class.java) ?: return
            val cameraId = manager.cameraIdList.firstOrNull { id ->
                manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK
            } ?: manager.cameraIdList.firstOrNull() ?: return
            val sizes = manager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(ImageFormat.YUV_420_888)
            // The size nearest to 1280×720 is enough for barcodes and quick to decode.
            val size = sizes?.minByOrNull { Math.abs(it.width * it.height - 1280 * 720) } ?: return

            val handlerThread = HandlerThread("BarcodeCamera").apply { start() }
            thread = handlerThread
            val handler = Handler(handlerThread.looper)
            frameHandler = handler
            val imageReader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
            reader = imageReader
            imageReader.setOnImageAvailableListener({ onFrame(it) }, handler)
            texture.setDefaultBufferSize(size.width, size.height)
            val previewSurface = Surface(texture)

            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    device = camera
                    if (stopped) {
                        camera.close()
                        return
                    }
                    startSession(camera, previewSurface, imageReader.surface)
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    Log.e("BarcodeScannerCamera", "Camera error $error")
                    camera.close()
                }
            }, mainHandler)
        } catch (e: Exception) {
            // No permission or no usable camera: the screen stays open with its close button.
            Log.e("BarcodeScannerCamera", "Camera start failed", e)
        }
    }

    @Suppress("DEPRECATION")
    private fun startSession(camera: CameraDevice, preview: Surface, frames: Surface) {
        camera.createCaptureSession(listOf(preview, frames), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(captureSession: CameraCaptureSession) {
                session = captureSession
                val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                    addTarget(preview)
                    addTarget(frames)
                    set(
                        CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    )
                }
                captureSession.setRepeatingRequest(request.build(), null, mainHandler)
            }

            override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                Log.e("BarcodeScannerCamera", "Capture session configuration failed")
            }
        }, mainHandler)
    }

    private fun onFrame(imageReader: ImageReader) {
        val image = imageReader.acquireLatestImage() ?: return
        val width = image.width
        val height = image.height
        val luminance: ByteArray
        try {
            if (SystemClock.elapsedRealtime() < pausedUntil) return
            // The Y plane holds the luminance; rows may be padded to rowStride.
            val plane = image.planes[0]
            val buffer = plane.buffer
            luminance = ByteArray(width * height)
            for (row in 0 until height) {
                buffer.position(row * plane.rowStride)
                buffer.get(luminance, row * width, width)
            }
        } finally {
            image.close()
        }
        val barcode = decodeBarcodeFrame(width, height, luminance) ?: return
        pausedUntil = SystemClock.elapsedRealtime() + DETECTION_PAUSE_MS
        mainHandler.post { if (!stopped) onDetected(barcode) }
    }

    fun stop() {
        stopped = true
        session?.close()
        session = null
        device?.close()
        device = null
        // The reader is closed on the frame thread, after any frame being read there.
        val imageReader = reader
        frameHandler?.post { imageReader?.close() }
        reader = null
        frameHandler = null
        thread?.quitSafely()
        thread = null
    }
}
