/*
 * Turns the license reply into the domain model. When the server gives no explicit is_active flag,
 * activity is guessed from status texts. An ISO expiry is reformatted for display.
 */
package app.altalio.warehouse.data.remote.license

import app.altalio.warehouse.domain.model.CurrentLicenseInfo
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

fun CurrentLicenseResponseDto.toDomain(): CurrentLicenseInfo {
    // An explicit is_active always wins; the text heuristics run only when it is null.
    val isActiveValue = isActive ?: inferIsActive()
    // Both the formatted expiry and the raw expiresAt string are handed to the model.
    val parsedExpires = expiresAt?.let { formatLicenseDate(it) }
    return CurrentLicenseInfo(
        isActiveValue,
        if (isActiveValue) "Лицензия активна" else "Лицензия неактивна",
        message?.takeIf { it.isNotBlank() }
            ?: if (isActiveValue) "Лицензия активна" else "Лицензия неактивна",
        parsedExpires,
        licenseName,
        status.orEmpty(),
        userId,
        licenseId,
        licenseGuid,
        registrationDate,
        deviceToken,
        expiresAt,
    )
}

private fun CurrentLicenseResponseDto.inferIsActive(): Boolean {
    val statusValue = status.orEmpty().lowercase()
    val licenseStatusValue = licenseStatus.orEmpty().lowercase()
    val messageValue = message.orEmpty().lowercase()

    // This check must come before the "актив" one, since "неактив" contains "актив"; a status of
    // "неактивна" would otherwise read as active.
    if (statusValue.contains("неактив") || licenseStatusValue.contains("неактив") || messageValue.contains("неактив")) {
        return false
    }
    // Only the status field is checked for the English words.
    if (statusValue.contains("inactive") || statusValue.contains("expired")) return false

    if (licenseStatusValue.contains("актив") || messageValue.contains("актив")) return true
    // A success value of null or false counts as inactive.
    return success == true
}

/**
 * Tries ISO text with an offset, then without one; unparseable input is returned unchanged.
 */
private fun formatLicenseDate(raw: String): String {
    val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    return runCatching {
        OffsetDateTime.parse(raw).format(formatter)
    }.recoverCatching {
        LocalDateTime.parse(raw).format(formatter)
    }.getOrElse { raw }
}
