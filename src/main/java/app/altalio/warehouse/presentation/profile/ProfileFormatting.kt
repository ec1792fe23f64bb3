/*
 * Formats profile values for display: missing or blank text becomes a dash, stored timestamps
 * become a day.month.year date, and the last-sync timestamp becomes a today or yesterday label or
 * a date, followed by hours and minutes.
 */
package app.altalio.warehouse.presentation.profile

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * Null, empty and whitespace-only strings all fall back to the dash, and any other string is
 * returned unchanged.
 */
internal fun String?.orDash(): String = this?.takeIf(String::isNotBlank) ?: "—"

internal fun formatProfileDate(raw: String?): String {
    if (raw.isNullOrBlank()) return "—"
    val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    // An ISO string with a zone offset is tried first and reformatted in its own offset, with no
    // conversion to local time.
    val offsetParsed = runCatching {
        OffsetDateTime.parse(raw).format(formatter)
    }
    if (offsetParsed.isSuccess) return offsetParsed.getOrThrow()

    // A string without an offset is tried next, so an ISO date-time with no zone also yields the
    // short date.
    val localParsed = runCatching {
        LocalDateTime.parse(raw).format(formatter)
    }
    // When neither parse succeeds, the raw input is shown as is rather than failing.
    return localParsed.getOrElse { raw }
}

internal fun formatLastSyncDate(raw: String?): String {
    if (raw.isNullOrBlank()) return "—"
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    // The pattern has no fraction or offset, so a value with milliseconds or a zone fails here and
    // is returned raw.
    val parsed = runCatching { LocalDateTime.parse(raw, formatter) }
    if (!parsed.isSuccess) return raw

    val date = parsed.getOrThrow()
    val now = LocalDateTime.now()
    // The label is compared against the device clock in the default zone, so a timestamp from the
    // previous calendar day reads as yesterday, whatever its hour.
    val dayLabel = when {
        date.toLocalDate() == now.toLocalDate() -> "Сегодня"
        date.toLocalDate() == now.toLocalDate().minusDays(1) -> "Вчера"
        else -> date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    }
    return "$dayLabel, ${date.format(DateTimeFormatter.ofPattern("HH:mm"))}"
}
