/*
 * Exercises sign-in, token sign-in, profile, license and push-token handling through AppContainer
 * against BackendStub. Each test starts from freshContainer, so it gets seed data and a new
 * container. Results are unwrapped with the data() and error() helpers, and stored state is read
 * back through deviceTokenStorage. stub.requestCount shows which calls actually reached the
 * server.
 */
package app.altalio.warehouse.data

import app.altalio.warehouse.AppContainer
import app.altalio.warehouse.domain.model.AuthType
import androidx.test.core.app.ApplicationProvider
import app.altalio.warehouse.screens.BIN_PASSWORD
import backend.BackendStub
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
class AuthDataTest {
    private lateinit var stub: BackendStub
    private lateinit var container: AppContainer

    @Before
    fun setUp() {
        freshContainer().let { (s, c) -> stub = s; container = c }
    }

    @Test
    fun signInByBinAndInnStoresTheSession() = runBlocking<Unit> {
        val httpLog = mutableListOf<String>()
        // Captures what OkHttpClient logs through java.util.logging during one sign-in.
        val httpLogger = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { httpLog += record.message }
            override fun flush() {}
            override fun close() {}
        }
        httpLogger.addHandler(handler)
        try {
            container.signIn().data()
        } finally {
            // Removed in finally, so the handler does not keep collecting in later tests even when
            // the sign-in assertion fails.
            httpLogger.removeHandler(handler)
        }
        // Requests are logged, their bodies (password, device token) are not.
        assertTrue(httpLog.any { "api/auth" in it } && httpLog.none { BIN_PASSWORD in it })
        val binLicense = container.deviceTokenStorage.getStoredLicenseInfo()
        assertEquals("LIC-1001", binLicense.licensePublicNumber)
        assertEquals("2024-01-20T10:30:00", binLicense.activationDate)
        assertTrue(container.deviceTokenStorage.hasDeviceToken())
        // lastSyncedAt must be set and written to the second, with no fraction or zone.
        assertTrue(binLicense.lastSyncedAt!!.matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d""")))

        // Signing in with the INN account replaces the stored license with LIC-2001.
        container.signIn(AuthType.INN, "987654321098", "inn12345").data()
        assertEquals("LIC-2001", container.deviceTokenStorage.getStoredLicenseInfo().licensePublicNumber)
    }

    @Test
    fun emptyFieldsAndWrongPasswordAreRefused() = runBlocking<Unit> {
        // A blank account is refused just like an empty one, and neither is sent: api/auth is
        // never requested.
        assertEquals("Введите БИН, ИНН или логин", container.signIn(account = " ").error().message)
        assertEquals("Введите пароль", container.signIn(password = "").error().message)
        assertEquals(0, stub.requestCount("api/auth"))

        // A wrong password comes back as an error carrying the server's status, and no token is
        // saved.
        val wrong = container.signIn(password = "nope").error()
        assertEquals("Неверный пароль", wrong.message)
        assertEquals("INVALID_PASSWORD", wrong.status)
        assertFalse(container.deviceTokenStorage.hasDeviceToken())
    }

    @Test
    fun severalLicensesAskForAChoiceThatIsSentAndRemembered() = runBlocking<Unit> {
        // Several licenses is a successful result with status MULTIPLE_LICENSES_FOUND and the list
        // of numbers. No token is stored until one is chosen.
        val offer = container.signIn(AuthType.LOGIN_PASSWORD, "operator", "operator123").data()
        assertEquals("MULTIPLE_LICENSES_FOUND", offer.status)
        assertEquals(listOf("LIC-3001", "LIC-3002"), offer.licensePublicNumbers)
        assertFalse(container.deviceTokenStorage.hasDeviceToken())

        container.deviceTokenStorage.saveSelectedLicensePublicNumber("LIC-3002")
        // Passing the chosen number as the license finishes sign-in with status OK and stores that
        // license's name.
        val session = container.signIn(AuthType.LOGIN_PASSWORD, "operator", "operator123", "LIC-3002").data()
        assertEquals("OK", session.status)
        assertEquals("Склад Премиум", container.deviceTokenStorage.getStoredLicenseInfo().licenseName)
        assertEquals("LIC-3002", container.deviceTokenStorage.getSelectedLicensePublicNumber())
    }

    @Test
    fun savedTokenSignsInAtNextStartUntilTheServerDropsIt() = runBlocking<Unit> {
        val deviceId = container.signIn().data().userDeviceId
        // A new container on the same context reads the token saved by the first one, just as
        // after an app restart.
        val restarted = AppContainer(ApplicationProvider.getApplicationContext())
        assertTrue(restarted.authorizeByTokenUseCase.hasSavedToken())
        assertEquals(deviceId, restarted.authorizeByTokenUseCase().data().userDeviceId)

        // Resetting the stub drops its sessions, so the saved token now gets status "401".
        stub.reset()
        assertEquals("401", restarted.authorizeByTokenUseCase().error().status)
    }

    @Test
    fun callsWithoutASessionFailBeforeTheNetwork() = runBlocking<Unit> {
        // With no stored device id every listed call fails with this message; the request count
        // below shows none of them reached the server.
        val noId = "ID пользовательского устройства не найден"
        assertEquals(noId, container.authorizeByTokenUseCase().error().message)
        assertEquals(noId, container.getTasksUseCase.refresh().error().message)
        assertEquals(noId, container.getTasksUseCase.acceptTask("DOC-0001").error().message)
        assertEquals(noId, container.getNomenclatureUseCase.refresh().error().message)
        assertEquals(noId, container.getCurrentLicenseUseCase().error().message)
        assertEquals(noId, container.saveProfileNameUseCase("Имя").error().message)
        assertEquals(0, stub.requestCount("api/tasks/getTasks") + stub.requestCount("api/auth/token"))
    }

    @Test
    fun profileSavesTheNameRefusedLicenseAndSignOut() = runBlocking<Unit> {
        container.signIn().data()
        assertEquals("Кладовщик 1", container.saveProfileNameUseCase("Кладовщик 1").data())
        assertEquals("Кладовщик 1", container.getStoredLicenseInfoUseCase().profileName)

        val license = container.getCurrentLicenseUseCase().data()
        // An inactive license is reported with its title and end date, but it does not sign the
        // device out.
        assertFalse(license.isActive)
        assertEquals("Лицензия неактивна", license.title)
        assertEquals("31.12.2026", license.activeUntil)
        assertTrue(container.deviceTokenStorage.hasDeviceToken())

        // logout removes the token and the stored license number.
        container.logout()
        assertFalse(container.deviceTokenStorage.hasDeviceToken())
        assertNull(container.getStoredLicenseInfoUseCase().licensePublicNumber)
    }

    @Test
    fun firebaseTokenIsSentOnceAndAgainWhenItChanges() = runBlocking<Unit> {
        // A push token saved before sign-in is sent while signing in.
        container.deviceTokenStorage.saveFirebaseMessagingToken("push-1")
        val deviceId = container.signIn().data().userDeviceId!!
        assertEquals("push-1", stub.firebaseToken(deviceId))

        container.getTasksUseCase.refresh().data()
        // A refresh with the token unchanged sends nothing further; the count stays at 1.
        assertEquals(1, stub.requestCount("api/device/firebase-token"))

        container.deviceTokenStorage.saveFirebaseMessagingToken("push-2")
        // Once the token changes, the next refresh sends it again, raising the count to 2.
        container.getTasksUseCase.refresh().data()
        assertEquals("push-2", stub.firebaseToken(deviceId))
        assertEquals(2, stub.requestCount("api/device/firebase-token"))
    }
}
