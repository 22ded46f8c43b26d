package br.com.pritetec.inbox.ui

/**
 * The error is cleared by every update, and password and totp are cleared after a successful
 * login.
 */
data class LoginState(
    val serverUrl: String,
    val email: String = "",
    val password: String = "",
    val totp: String = "",
    /** O servidor pediu o segundo fator: o campo aparece. */
    val needsTotp: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
)
