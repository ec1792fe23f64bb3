/*
 * Stand-in for the warehouse backend that data/remote/auth/AuthApiService talks to (auth, token
 * login, Firebase token, nomenclature, current license, device name, task lists and task actions),
 * and for the licence servers: api/license/current and the server-auth check (GET altalio/auth/)
 * always refuse. It is a small HTTP server on 127.0.0.1 with real in-memory state loaded from
 * stubs/backend/seed.json; the seeded accounts and passwords are listed in its "_credentials" field:
 *   БИН 123456789012 / bin12345 (LIC-1001), ИНН 987654321098 / inn12345 (LIC-2001),
 *   Логин / Пароль operator / operator123 (two licenses: LIC-3001, LIC-3002).
 * JSON keys are the DTOs' @SerializedName keys. Tests call BackendStub.shared(), which also points
 * NetworkModule at it through System property warehouse.server.url, and reset() in @Before.
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Serves JSON over HTTP. handle reads each request body, counts the path and calls route while
 * holding the instance lock, so requests and the test accessors all see one consistent state.
 * route answers GET altalio/auth and refuses any other non-POST method with 405. It handles
 * api/auth by account and password; every other path first needs a known user_device_id and
 * device_token, or it gets a 401. Task changes go through taskAction, which checks ownership and
 * completion. sync first rejects added codes that are not in the nomenclature. Any exception
 * becomes a 500 reply with status SERVER_ERROR.
 */
class BackendStub private constructor() {

    private val gson = Gson()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String = "http://127.0.0.1:${server.address.port}/"

    private var seed = Seed()
    private val devices = mutableListOf<Device>()
    private val requestCounts = mutableMapOf<String, Int>()

    init {
        reset()
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = Executors.newCachedThreadPool { runnable -> Thread(runnable).apply { isDaemon = true } }
        server.start()
    }

    /** Reloads the seed data and forgets devices, tokens and request counts; the port stays. */
    @Synchronized
    fun reset() {
        seed = gson.fromJson(seedFile().readText(), Seed::class.java)
        devices.clear()
        requestCounts.clear()
    }

    fun stop() {
        server.stop(0)
    }

    /** How many requests reached a path such as "api/device/firebase-token". */
    @Synchronized
    fun requestCount(path: String): Int = requestCounts[path] ?: 0

    /** The Firebase messaging token the server holds for a user device. */
    @Synchronized
    fun firebaseToken(userDeviceId: Int): String? = devices.find { it.userDeviceId == userDeviceId }?.firebaseToken

    /** A task as the server holds it now, or null. */
    @Synchronized
    fun task(externalId: String): SeedTask? = seed.tasks.find { it.externalId == externalId }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val (code, reply) = try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(this) {
                requestCounts[path] = (requestCounts[path] ?: 0) + 1
                route(exchange.requestMethod, path, if (body.isBlank()) JsonObject() else gson.fromJson(body, JsonObject::class.java))
            }
        } catch (exception: Exception) {
            500 to mapOf("success" to false, "status" to "SERVER_ERROR", "message" to (exception.message ?: "Ошибка сервера"))
        }
        val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, request: JsonObject): Pair<Int, Any> {
        if (method == "GET" && path == "altalio/auth") return 200 to mapOf("auth" to 0)
        if (method != "POST") return 405 to failure("METHOD_NOT_ALLOWED", "Метод не поддерживается")
        if (path == "api/auth") return 200 to authorize(request)
        val device = devices.find {
            it.userDeviceId == request.int("user_device_id") && it.deviceToken == request.string("device_token")
        } ?: return 401 to failure("UNAUTHORIZED", "Токен устройства недействителен")
        return when (path) {
            "api/auth/token" -> 200 to session(device, "Авторизация по токену выполнена")
            "api/device/firebase-token" -> {
                device.firebaseToken = request.string("firebase_messaging_token")
                200 to mapOf("success" to true, "status" to "OK", "message" to "Токен сохранён", "user_device_id" to device.userDeviceId)
            }
            "api/device/name" -> {
                device.deviceName = request.string("device_name")
                200 to deviceReply(device, "Имя устройства сохранено") + mapOf(
                    "user_id" to device.account.userId,
                    "device_name" to device.deviceName,
                )
            }
            "api/nomenclature/get" -> 200 to mapOf(
                "success" to true, "status" to "OK", "message" to "",
                "count" to seed.nomenclature.size, "items" to seed.nomenclature,
            )
            "api/license/current" -> 200 to deviceReply(device, "Лицензия неактивна", false, "LICENSE_NOT_ACTIVE") + mapOf(
                "user_id" to device.account.userId,
                "license_id" to device.license.licenseId,
                "is_active" to false,
                "license_name" to device.license.licenseName,
                "registration_date" to device.license.dateRegistration,
                "expires_at" to device.license.expiresAt,
                "license_status" to "Неактивна",
            )
            "api/tasks/getTasks" -> 200 to deviceReply(device, "") +
                mapOf("tasks" to seed.tasks.filter { it.deviceId == null && it.completedAt == null })
            "api/tasks/myTasks" -> 200 to deviceReply(device, "") +
                mapOf("tasks" to seed.tasks.filter { it.deviceId == device.userDeviceId })
            "api/tasks/accept" -> 200 to taskAction(device, request, mine = false) { task ->
                task.deviceId = device.userDeviceId
                task.status = "Принят"
                task.acceptedAt = now()
            }
            "api/tasks/cancel" -> 200 to taskAction(device, request, mine = true) { task ->
                task.deviceId = null
                task.status = "Доступен"
                task.acceptedAt = null
                task.comment = request.string("comment") ?: task.comment
                task.items.forEach { it.scannedQuantity = 0.0 }
                task.addedItems = emptyList()
            }
            "api/tasks/complete" -> 200 to taskAction(device, request, mine = true) { task -> complete(task, request) }
            "api/tasks/sync" -> 200 to sync(device, request)
            else -> 404 to failure("NOT_FOUND", "Метод API не найден")
        }
    }

    private fun authorize(request: JsonObject): Map<String, Any?> {
        val account = seed.accounts.find {
            it.authType == request.string("auth_type") && it.account == request.string("account")?.trim()
        } ?: return failure("USER_NOT_FOUND", "Пользователь не найден")
        if (account.password != request.string("password")) return failure("INVALID_PASSWORD", "Неверный пароль")
        val requestedLicense = request.string("license_public_number")?.takeIf { it.isNotBlank() }
        if (requestedLicense == null && account.licenses.size > 1) {
            return mapOf(
                "success" to true,
                "status" to "MULTIPLE_LICENSES_FOUND",
                "message" to "У пользователя найдено несколько активных лицензий: ${account.licenses.size}. " +
                    "Выберите license_public_number и повторите запрос",
                "user_id" to account.userId,
                "license_public_numbers" to account.licenses.map { it.licensePublicNumber },
            )
        }
        val license = account.licenses.find { requestedLicense == null || it.licensePublicNumber == requestedLicense }
            ?: return failure("LICENSE_NOT_FOUND", "Лицензия $requestedLicense не найдена")
        val androidId = request.string("device_id").orEmpty()
        val device = devices.find { it.account === account && it.license === license && it.androidId == androidId }
            ?: Device(100 + devices.size + 1, account, license, androidId).also { devices += it }
        device.deviceToken = UUID.randomUUID().toString()
        device.tokenExpiresAt = LocalDateTime.now().plusDays(30).format(DATE_FORMAT)
        return session(device, "Авторизация выполнена")
    }

    private fun session(device: Device, message: String): Map<String, Any?> = deviceReply(device, message) + mapOf(
        "user_id" to device.account.userId,
        "user_license_id" to device.license.userLicenseId,
        "license_id" to device.license.licenseId,
        "license_public_number" to device.license.licensePublicNumber,
        "license_name" to device.license.licenseName,
        "date_registration" to device.license.dateRegistration,
        "date_activation" to device.license.dateActivation,
        "expires_at" to device.license.expiresAt,
    )

    private fun sync(device: Device, request: JsonObject): Map<String, Any?> {
        val added = request.getAsJsonArray("added_items")?.map { it.asJsonObject }.orEmpty()
        val knownCodes = seed.nomenclature.flatMap { item ->
            listOfNotNull(item.string("code")) + item.getAsJsonArray("barcodes")?.map { it.asString }.orEmpty()
        }.toSet()
        val notFound = added.mapNotNull { it.string("added_item_code") }.filter { it !in knownCodes }
        if (notFound.isNotEmpty()) {
            return deviceReply(device, "Товары не найдены в номенклатуре: ${notFound.joinToString()}", false, "ADDED_ITEMS_NOT_FOUND") +
                mapOf("added_items_not_found" to notFound)
        }
        return taskAction(device, request, mine = true) { task ->
            request.getAsJsonArray("items")?.map { it.asJsonObject }.orEmpty().forEach { update ->
                task.items.find { it.taskItemId == update.int("task_item_id") }?.scannedQuantity =
                    update.get("scanned_quantity").asDouble
            }
            task.addedItems = added.map {
                SeedAddedItem(it.string("added_item_code").orEmpty(), it.string("product_name").orEmpty(), it.get("scanned_quantity").asDouble)
            }
            if (request.get("complete_task")?.asBoolean == true) complete(task, request)
        } + mapOf("updated_items" to (request.getAsJsonArray("items")?.size() ?: 0))
    }

    private fun complete(task: SeedTask, request: JsonObject) {
        task.status = "Завершен"
        task.completedAt = now()
        request.string("comment")?.takeIf { it.isNotBlank() }?.let { task.comment = it }
    }

    /** Finds the task (available one for accept, the device's own for the rest) and changes it. */
    private fun taskAction(device: Device, request: JsonObject, mine: Boolean, change: (SeedTask) -> Unit): Map<String, Any?> {
        val documentId = request.string("document_id")
        val task = seed.tasks.find { it.externalId == documentId }
            ?: return deviceReply(device, "Задание $documentId не найдено", false, "TASK_NOT_FOUND")
        val allowed = if (mine) task.deviceId == device.userDeviceId && task.completedAt == null
        else task.deviceId == null && task.completedAt == null
        if (!allowed) {
            return deviceReply(device, "Задание $documentId недоступно для этого действия", false, "TASK_NOT_AVAILABLE")
        }
        change(task)
        return deviceReply(device, "Готово") + mapOf(
            "task_id" to task.taskId,
            "document_id" to task.externalId,
            "completed" to (task.completedAt != null),
        )
    }

    private fun deviceReply(device: Device, message: String, success: Boolean = true, status: String = "OK") = mapOf(
        "success" to success,
        "status" to status,
        "message" to message,
        "user_device_id" to device.userDeviceId,
        "device_token" to device.deviceToken,
        "token_expires_at" to device.tokenExpiresAt,
    )

    private fun failure(status: String, message: String): Map<String, Any?> =
        mapOf("success" to false, "status" to status, "message" to message)

    private fun JsonObject.string(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun JsonObject.int(key: String): Int? = get(key)?.takeIf { !it.isJsonNull }?.asInt

    private fun now(): String = LocalDateTime.now().format(DATE_FORMAT)

    private class Device(val userDeviceId: Int, val account: SeedAccount, val license: SeedLicense, val androidId: String) {
        var deviceToken: String = ""
        var tokenExpiresAt: String? = null
        var deviceName: String? = null
        var firebaseToken: String? = null
    }

    companion object {
        private val DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

        @Volatile
        private var instance: BackendStub? = null

        /** One started server for the process; sets warehouse.server.url to its baseUrl. */
        @JvmStatic
        @Synchronized
        fun shared(): BackendStub {
            val stub = instance ?: BackendStub().also { instance = it }
            System.setProperty("warehouse.server.url", stub.baseUrl)
            return stub
        }

        private fun seedFile(): File {
            System.getProperty("warehouse.stub.seed")?.let { return File(it) }
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                val file = File(dir, "stubs/backend/seed.json")
                if (file.isFile) return file
                dir = dir.parentFile
            }
            error("stubs/backend/seed.json not found")
        }
    }
}

class Seed(
    val accounts: List<SeedAccount> = emptyList(),
    val nomenclature: List<JsonObject> = emptyList(),
    val tasks: List<SeedTask> = emptyList(),
)

class SeedAccount(
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("auth_type") val authType: String = "",
    @SerializedName("account") val account: String = "",
    @SerializedName("password") val password: String = "",
    @SerializedName("licenses") val licenses: List<SeedLicense> = emptyList(),
)

class SeedLicense(
    @SerializedName("license_id") val licenseId: Int = 0,
    @SerializedName("user_license_id") val userLicenseId: Int = 0,
    @SerializedName("license_public_number") val licensePublicNumber: String = "",
    @SerializedName("license_name") val licenseName: String? = null,
    @SerializedName("date_registration") val dateRegistration: String? = null,
    @SerializedName("date_activation") val dateActivation: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
)

/** Serialized as the app's TaskDto; added items stay on the server side only. */
class SeedTask(
    @SerializedName("task_id") val taskId: Int = 0,
    @SerializedName("external_id") val externalId: String = "",
    @SerializedName("title") val title: String? = null,
    @SerializedName("document_type") val documentType: String? = null,
    @SerializedName("comment") var comment: String? = null,
    @SerializedName("status") var status: String = "",
    @SerializedName("device_id") var deviceId: Int? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("accepted_at") var acceptedAt: String? = null,
    @SerializedName("completed_at") var completedAt: String? = null,
    @SerializedName("items") val items: List<SeedTaskLine> = emptyList(),
    @Transient var addedItems: List<SeedAddedItem> = emptyList(),
)

class SeedTaskLine(
    @SerializedName("task_item_id") val taskItemId: Int = 0,
    @SerializedName("nomenclature_id") val nomenclatureId: String? = null,
    @SerializedName("product_name") val productName: String? = null,
    @SerializedName("article") val article: String? = null,
    @SerializedName("required_quantity") val requiredQuantity: Double = 0.0,
    @SerializedName("scanned_quantity") var scannedQuantity: Double = 0.0,
    @SerializedName("base_unit_guid") val baseUnitGuid: String? = null,
    @SerializedName("base_unit_name") val baseUnitName: String? = null,
    @SerializedName("barcodes") val barcodes: List<String> = emptyList(),
)

class SeedAddedItem(
    @SerializedName("added_item_code") val addedItemCode: String,
    @SerializedName("product_name") val productName: String,
    @SerializedName("scanned_quantity") val scannedQuantity: Double,
)

/** Standalone run: prints the base URL and serves until the process is stopped. */
fun main() {
    println("Backend stand-in at ${BackendStub.shared().baseUrl}")
    Thread.currentThread().join()
}
