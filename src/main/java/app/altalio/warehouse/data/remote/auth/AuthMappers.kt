package app.altalio.warehouse.data.remote.auth

import app.altalio.warehouse.domain.model.AuthRequest
import app.altalio.warehouse.domain.model.AuthSession

fun AuthRequest.toDto(): AuthRequestDto = AuthRequestDto(
    authType = authType.apiValue,
    account = account,
    password = password,
    deviceId = deviceId,
    licensePublicNumber = licensePublicNumber
)

/**
 * A null status, message or licensePublicNumbers becomes an empty value, so the session never
 * holds null there. All other fields pass through unchanged.
 */
fun AuthResponseDto.toDomain(): AuthSession = AuthSession(
    success = success,
    status = status.orEmpty(),
    message = message.orEmpty(),
    userId = userId,
    userLicenseId = userLicenseId,
    userDeviceId = userDeviceId,
    licenseId = licenseId,
    licensePublicNumber = licensePublicNumber,
    licenseName = licenseName,
    licensePublicNumbers = licensePublicNumbers.orEmpty(),
    dateRegistration = dateRegistration,
    dateActivation = dateActivation,
    expiresAt = expiresAt,
    deviceToken = deviceToken,
    tokenExpiresAt = tokenExpiresAt
)
