/*
 * Runs the login screen. The UI edits a LoginState through update, and submit checks the fields,
 * sets busy and launches the server login on the given scope. The state flow is the only shared
 * state, and busy blocks a second submit until the call ends. A totp_required reply turns on
 * needsTotp, so the next submit also sends the trimmed code.
 */
package br.com.pritetec.inbox.ui

import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.DeviceInfo
import br.com.pritetec.inbox.api.LoginRequest
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.currentPlatform
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** O fluxo de entrada: valida os campos e envia o login ao servidor. */
class LoginViewModel(
    private val app: AppController,
    private val platform: PlatformActions,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(LoginState(serverUrl = app.session.serverUrl))
    val state: StateFlow<LoginState> = _state.asStateFlow()

    fun update(block: LoginState.() -> LoginState) {
        // Every edit clears the previous error, so a message disappears as soon as the user types.
        _state.update { it.block().copy(error = null) }
    }

    private fun missingField(s: LoginState): String? = when {
        s.serverUrl.isBlank() -> "Informe o endereço do servidor da sua empresa."
        s.email.isBlank() || s.password.isBlank() -> "Informe e-mail e senha."
        else -> null
    }

    fun submit() {
        val s = _state.value
        // Ignores taps while a request is in flight, so only one login runs at a time.
        if (s.busy) return
        val missing = missingField(s)
        if (missing != null) {
            _state.update { it.copy(error = missing) }
            return
        }
        // busy is set before the coroutine starts, so a second call to submit returns early at
        // once.
        _state.update { it.copy(busy = true, error = null) }
        scope.launch {
            try {
                app.session.setServerUrl(s.serverUrl)
                app.api.login(
                    LoginRequest(
                        s.email.trim(),
                        s.password,
                        s.totp.trim().takeIf { s.needsTotp && it.isNotEmpty() },
                        DeviceInfo(
                            platform = currentPlatform().apiValue,
                            name = platform.deviceName(),
                            key = app.session.deviceKey,
                        ),
                    )
                )
                // A successful login clears the password and code from memory.
                _state.update { it.copy(busy = false, password = "", totp = "") }
            } catch (e: CancellationException) {
                // Rethrows cancellation so the scope can stop the job, instead of the generic
                // branch reporting it as a network error.
                throw e
            } catch (e: ApiException) {
                // The code is checked before the status, so totp_required wins even when it comes
                // with a 401.
                val mensagem = when {
                    e.code == "totp_required" -> "Digite o código de 6 dígitos do autenticador."
                    e.status == 401 -> "E-mail, senha ou código incorretos."
                    e.status == 429 -> "Muitas tentativas. Espere alguns minutos."
                    else -> e.message
                }
                // Once needsTotp is on, it stays on; a later failure never hides the code field.
                _state.update {
                    it.copy(
                        busy = false,
                        needsTotp = it.needsTotp || e.code == "totp_required",
                        error = mensagem,
                    )
                }
            } catch (e: Exception) {
                // Any other failure is shown as a network error, using the fallback text when the
                // exception has no message.
                _state.update {
                    it.copy(busy = false, error = "Não foi possível falar com o servidor (${e.message ?: "erro de rede"}).")
                }
            }
        }
    }
}
