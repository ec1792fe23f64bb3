/*
 * Lists the sign-in methods, each pairing a display title with an apiValue string.
 */
package app.altalio.warehouse.domain.model

enum class AuthType(val title: String, val apiValue: String) {
    BIN("БИН компании", "БИН"),
    INN("ИНН компании", "ИНН"),
    LOGIN_PASSWORD("Логин / Пароль", "Логин / Пароль")
}
