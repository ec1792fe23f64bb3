/*
 * Keeps one device's session, license and push-token state in a single private SharedPreferences
 * file, with each value under its own key. saveLicenseInfo writes the whole license block in one
 * editor. updateDeviceSession, saveProfileName and the Firebase setters each touch only their own
 * keys, so they can follow it in any order. Integers are stored as real preference ints and read
 * back as null when absent, through getInt and putIntOrRemove. Every write uses apply, so the
 * value is visible in memory at once and reaches disk in the background.
 */
package app.altalio.warehouse.core.storage

import android.content.Context
import android.content.SharedPreferences
import app.altalio.warehouse.domain.model.StoredLicenseInfo
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Device session and license data. The Firebase messaging token belongs to the device, not to the
 * session, so clearAll keeps it.
 */
class DeviceTokenStorage(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Null when no device id was ever saved, or when the last saveLicenseInfo passed null and so
     * removed the key.
     */
    fun getUserDeviceId(): Int? = getInt(KEY_USER_DEVICE_ID)

    fun getDeviceToken(): String? = preferences.getString(KEY_DEVICE_TOKEN, null)

    /**
     * A token made only of whitespace counts as absent, the same test the push-token syncer
     * applies before sending.
     */
    fun hasDeviceToken(): Boolean = !getDeviceToken().isNullOrBlank()

    /**
     * Writes every field, null removing the stored value, and records the time as the last sync.
     */
    fun saveLicenseInfo(
        userId: Int?,
        userLicenseId: Int?,
        userDeviceId: Int?,
        licenseId: Int?,
        licensePublicNumber: String?,
        licenseName: String?,
        registrationDate: String?,
        activationDate: String?,
        expiresAt: String?,
        deviceToken: String?,
        tokenExpiresAt: String?
    ) {
        // The int fields need putIntOrRemove because putInt takes no null, while the string fields
        // go straight through putString. All keys share one editor, so readers see the whole block
        // change together. The profile name and both Firebase keys are left untouched.
        preferences.edit()
            .putIntOrRemove(KEY_USER_ID, userId)
            .putIntOrRemove(KEY_USER_LICENSE_ID, userLicenseId)
            .putIntOrRemove(KEY_USER_DEVICE_ID, userDeviceId)
            .putIntOrRemove(KEY_LICENSE_ID, licenseId)
            .putString(KEY_LICENSE_PUBLIC_NUMBER, licensePublicNumber)
            .putString(KEY_LICENSE_NAME, licenseName)
            .putString(KEY_REGISTRATION_DATE, registrationDate)
            .putString(KEY_ACTIVATION_DATE, activationDate)
            .putString(KEY_EXPIRES_AT, expiresAt)
            .putString(KEY_DEVICE_TOKEN, deviceToken)
            .putString(KEY_TOKEN_EXPIRES_AT, tokenExpiresAt)
            .putString(KEY_LAST_SYNCED_AT, LocalDateTime.now().format(LAST_SYNC_FORMAT))
            .apply()
    }

    /**
     * Builds a snapshot from the current preference values, and each field is null when its key is
     * missing. profileName comes from saveProfileName, not from saveLicenseInfo.
     */
    fun getStoredLicenseInfo(): StoredLicenseInfo = StoredLicenseInfo(
        userId = getInt(KEY_USER_ID),
        userLicenseId = getInt(KEY_USER_LICENSE_ID),
        userDeviceId = getUserDeviceId(),
        profileName = preferences.getString(KEY_PROFILE_NAME, null),
        licenseId = getInt(KEY_LICENSE_ID),
        licensePublicNumber = preferences.getString(KEY_LICENSE_PUBLIC_NUMBER, null),
        licenseName = preferences.getString(KEY_LICENSE_NAME, null),
        registrationDate = preferences.getString(KEY_REGISTRATION_DATE, null),
        activationDate = preferences.getString(KEY_ACTIVATION_DATE, null),
        expiresAt = preferences.getString(KEY_EXPIRES_AT, null),
        deviceToken = getDeviceToken(),
        tokenExpiresAt = preferences.getString(KEY_TOKEN_EXPIRES_AT, null),
        lastSyncedAt = preferences.getString(KEY_LAST_SYNCED_AT, null)
    )

    /** The chosen license is the stored license number, so saveLicenseInfo overwrites it. */
    fun getSelectedLicensePublicNumber(): String? = preferences.getString(KEY_LICENSE_PUBLIC_NUMBER, null)

    /**
     * Writes only the license number, so the other license fields keep their earlier values until
     * the next saveLicenseInfo.
     */
    fun saveSelectedLicensePublicNumber(licensePublicNumber: String) {
        preferences.edit().putString(KEY_LICENSE_PUBLIC_NUMBER, licensePublicNumber).apply()
    }

    /** A missing or blank token keeps the stored session as it is. */
    fun updateDeviceSession(deviceToken: String?, tokenExpiresAt: String?) {
        // isNullOrBlank covers null, empty and whitespace. Once the token passes, tokenExpiresAt
        // is written even when it is null, and a null there clears the stored expiry.
        if (deviceToken.isNullOrBlank()) return
        preferences.edit()
            .putString(KEY_DEVICE_TOKEN, deviceToken)
            .putString(KEY_TOKEN_EXPIRES_AT, tokenExpiresAt)
            .apply()
    }

    fun saveProfileName(profileName: String) {
        preferences.edit().putString(KEY_PROFILE_NAME, profileName).apply()
    }

    fun getFirebaseMessagingToken(): String? = preferences.getString(KEY_FIREBASE_TOKEN, null)

    fun saveFirebaseMessagingToken(token: String) {
        preferences.edit().putString(KEY_FIREBASE_TOKEN, token).apply()
    }

    /** Device id and Firebase token last accepted by the server, as "deviceId:token". */
    fun getSyncedFirebaseMessagingToken(): String? = preferences.getString(KEY_FIREBASE_TOKEN_SYNCED, null)

    /**
     * FirebaseMessagingTokenSyncer writes this only after the server reports success, and it
     * builds the value from the device id and the token.
     */
    fun saveSyncedFirebaseMessagingToken(value: String) {
        preferences.edit().putString(KEY_FIREBASE_TOKEN_SYNCED, value).apply()
    }

    fun clearAll() {
        // The token is read before clear(). The editor applies clear first and then the puts,
        // whatever order they are chained in, so the token survives. If none was stored, the null
        // put adds nothing.
        val firebaseToken = getFirebaseMessagingToken()
        preferences.edit().clear().putString(KEY_FIREBASE_TOKEN, firebaseToken).apply()
    }

    /**
     * contains is checked first because getInt needs a default. Without it, an absent key would
     * read as 0 and could not be told apart from a stored 0.
     */
    private fun getInt(key: String): Int? =
        if (preferences.contains(key)) preferences.getInt(key, 0) else null

    /**
     * Keeps the editor chain going while turning a null into a removal, since putInt has no
     * nullable form.
     */
    private fun SharedPreferences.Editor.putIntOrRemove(key: String, value: Int?): SharedPreferences.Editor =
        if (value == null) remove(key) else putInt(key, value)

    companion object {
        private const val PREFS_NAME = "device_token_storage"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_LICENSE_ID = "user_license_id"
        private const val KEY_USER_DEVICE_ID = "user_device_id"
        private const val KEY_PROFILE_NAME = "profile_name"
        private const val KEY_LICENSE_ID = "license_id"
        private const val KEY_LICENSE_PUBLIC_NUMBER = "license_public_number"
        private const val KEY_LICENSE_NAME = "license_name"
        private const val KEY_REGISTRATION_DATE = "registration_date"
        private const val KEY_ACTIVATION_DATE = "activation_date"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_DEVICE_TOKEN = "device_token"
        private const val KEY_TOKEN_EXPIRES_AT = "token_expires_at"
        private const val KEY_LAST_SYNCED_AT = "last_synced_at"
        private const val KEY_FIREBASE_TOKEN = "firebase_messaging_token"
        private const val KEY_FIREBASE_TOKEN_SYNCED = "firebase_messaging_token_synced"
        // Local time with no zone offset and no fractional seconds, so the last-sync value has
        // second precision.
        private val LAST_SYNC_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    }
}
