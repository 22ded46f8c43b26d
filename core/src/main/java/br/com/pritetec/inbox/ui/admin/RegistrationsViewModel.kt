/*
 * Runs the admin review of pending registrations: approve with an IMAP password, link to an
 * existing account, or reject. Every action goes through run, which marks the registration busy,
 * launches the API call in the given scope, stores any error message, clears busy and then
 * refreshes the pending list from AdminAlerts. UI state for each registration lives in one map
 * keyed by registration id and exposed as ui. afterApprove runs in the same coroutine, only after
 * the approval call returns.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.Registration
import br.com.pritetec.inbox.api.RegistrationApproval
import br.com.pritetec.inbox.api.RegistrationSuggestion
import br.com.pritetec.inbox.api.approveRegistration
import br.com.pritetec.inbox.api.rejectRegistration
import br.com.pritetec.inbox.data.AdminAlerts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Revisão de cadastros pendentes (aprovar com senha ou vincular a uma conta existente,
 * rejeitar). Usa [AdminAlerts] como fonte da lista pendente.
 */
class RegistrationsViewModel(
    private val api: ApiClient,
    private val alerts: AdminAlerts,
    private val scope: CoroutineScope,
    /** Executado após cada aprovação bem-sucedida. */
    private val afterApprove: suspend () -> Unit = {},
) {
    val pending: StateFlow<List<Registration>> = alerts.registrations

    private val _ui = MutableStateFlow<Map<Long, RegistrationUi>>(emptyMap())
    val ui: StateFlow<Map<Long, RegistrationUi>> = _ui.asStateFlow()

    // Ids never touched get a default RegistrationUi, which is not stored in the map.
    fun state(id: Long): RegistrationUi = _ui.value[id] ?: RegistrationUi()

    fun reload() {
        scope.launch { alerts.refreshRegistrations() }
    }

    fun approveWithPassword(
        reg: Registration,
        password: String,
        edited: RegistrationSuggestion = reg.suggestion,
        replace: Long? = null,
    ) {
        // A blank password is rejected locally: only the error is set, no request is sent and busy
        // is not changed.
        if (password.isBlank()) {
            update(reg.id) { it.copy(error = "Informe a senha IMAP de ${reg.mailboxEmail}.") }
            return
        }
        approve(
            reg,
            RegistrationApproval.withPassword(password, edited, reg.suggestion).copy(replaceAccountId = replace),
        )
    }

    fun linkExisting(reg: Registration, replace: Long? = null) {
        // With no suggested account id the call does nothing and shows no error.
        val accountId = reg.suggestion.accountId ?: return
        approve(reg, RegistrationApproval.linkAccount(accountId).copy(replaceAccountId = replace))
    }

    fun reject(reg: Registration, reason: String? = null) {
        run(reg) {
            api.rejectRegistration(reg.id, reason)
            update(reg.id) { it.copy(rejected = true) }
        }
    }

    private fun approve(reg: Registration, body: RegistrationApproval) {
        run(reg) {
            val result = api.approveRegistration(reg.id, body)
            // Guarda o resultado da aprovação e então chama `afterApprove`.
            update(reg.id) {
                it.copy(approved = result)
            }
            // If afterApprove throws, the entry keeps its approved result and also gets an error.
            afterApprove()
        }
    }

    private fun run(reg: Registration, block: suspend () -> Unit) {
        // A second action on the same id while a request is in flight is dropped.
        if (state(reg.id).busy) return
        // Clears any previous error and keeps the registration object in the UI entry.
        update(reg.id) { it.copy(busy = true, error = null, registration = reg) }
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Relança se a própria coroutine foi cancelada; senão trata como erro comum.
                currentCoroutineContext().ensureActive()
                update(reg.id) { it.copy(error = ErrorMessages.forForm(e)) }
            } catch (e: Exception) {
                update(reg.id) { it.copy(error = ErrorMessages.forForm(e)) }
            }
            // Reached after both success and handled errors, so the buttons unlock either way.
            update(reg.id) { it.copy(busy = false) }
            // Recarrega a lista do servidor sempre, com sucesso ou erro.
            alerts.refreshRegistrations()
        }
    }

    private fun update(id: Long, f: (RegistrationUi) -> RegistrationUi) {
        // MutableStateFlow.update swaps in a new map each time, and f may run more than once if
        // writers race.
        _ui.update { map -> val cur = map[id] ?: RegistrationUi(); map + (id to f(cur)) }
    }
}
