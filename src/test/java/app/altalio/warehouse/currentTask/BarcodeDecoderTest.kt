/*
 * Tests decodeBarcodeFrame on synthetic luminance frames drawn from zxing's BitMatrix output. It
 * checks an EAN-13 code upright and turned, a QR code, and a blank frame that must return null.
 */
package app.altalio.warehouse.currentTask

import app.altalio.warehouse.futures.tasks.decodeBarcodeFrame
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The camera's decoding step, fed frames drawn by zxing's own writer. */
class BarcodeDecoderTest {

    /**
     * The frame is stored row by row: index i is column i % width, row i / width. Set modules
     * become black (0) and the rest white (0xFF), as dark and light pixels appear in a Y plane.
     */
    private fun frame(text: String, format: BarcodeFormat, width: Int, height: Int): ByteArray {
        val matrix = MultiFormatWriter().encode(text, format, width, height)
        return ByteArray(width * height) { i ->
            if (matrix.get(i % width, i / width)) 0 else 0xFF.toByte()
        }
    }

    /**
     * Turns the frame a quarter turn counterclockwise into a height-wide frame. With width 400 and
     * height 160, output index 0 reads source row 0, column 399, the top-right pixel.
     * decodeBarcodeFrame's clockwise turn then brings the code back upright.
     */
    private fun turned(width: Int, height: Int, pixels: ByteArray): ByteArray =
        ByteArray(pixels.size) { i -> pixels[(i % height) * width + (width - 1 - i / height)] }

    @Test
    fun decodesEan13AndQrFramesUprightAndTurned_andNothingInABlankFrame() {
        val ean = frame("4601234567893", BarcodeFormat.EAN_13, 400, 160)
        assertEquals("4601234567893", decodeBarcodeFrame(400, 160, ean))
        // A 1D code held across the sensor arrives turned by 90°.
        assertEquals("4601234567893", decodeBarcodeFrame(160, 400, turned(400, 160, ean)))
        assertEquals("ABC-12", decodeBarcodeFrame(200, 200, frame("ABC-12", BarcodeFormat.QR_CODE, 200, 200)))
        // An all-white frame has no dark modules, so both the upright and the turned attempt find
        // nothing and the result is null.
        assertNull(decodeBarcodeFrame(320, 240, ByteArray(320 * 240) { 0xFF.toByte() }))
    }
}
