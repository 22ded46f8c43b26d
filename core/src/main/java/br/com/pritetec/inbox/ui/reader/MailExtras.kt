package br.com.pritetec.inbox.ui.reader

import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.api.rawHeaders
import br.com.pritetec.inbox.api.unsubscribe
import br.com.pritetec.inbox.api.unsubscribeInfo
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.ui.main.MainViewModel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Cabecalhos brutos, adicao na Agenda de remetentes e descadastro da mensagem aberta.
 */
class MailExtras(private val vm: MainViewModel) {
    private val app: AppController get() = vm.app

    private val _headers = MutableStateFlow<HeadersView?>(null)
    val headers: StateFlow<HeadersView?> = _headers.asStateFlow()
    /** (remetente, accountId) */
    private val _adding = MutableStateFlow<Pair<Address, Long?>?>(null)
    val adding: StateFlow<Pair<Address, Long?>?> = _adding.asStateFlow()

    /** Descadastro: a confirmacao [UnsubscribeAsk] com o que sera contactado
     *  (null enquanto consulta), o descadastro em curso e o erro. */
    private val _unsubscribe = MutableStateFlow<UnsubscribeAsk?>(null)
    val unsubscribe: StateFlow<UnsubscribeAsk?> = _unsubscribe.asStateFlow()

    fun addToAgenda(address: Address, accountId: Long?) { _adding.value = address to accountId }
    fun closeAdding() { _adding.value = null }

    /** Cabecalhos brutos da mensagem: abre de imediato e carrega em segundo plano. */
    fun showHeaders(m: Message) {
        // With neither headers nor error set, the view is still loading.
        val guard = HeadersView(m.id, m.subject)
        _headers.value = guard
        app.scope.launch {
            val next = try {
                guard.copy(text = app.api.rawHeaders(m.id).headers)
            } catch (e: CancellationException) {
                // If this coroutine itself was cancelled, ensureActive rethrows; otherwise the
                // cancellation came from elsewhere and is shown as a reading error.
                currentCoroutineContext().ensureActive()
                guard.copy(error = ErrorMessages.forReading(e))
            } catch (e: Exception) {
                guard.copy(error = ErrorMessages.forReading(e))
            }
            // So aplica se o leitor ainda estiver no mesmo envelope.
            if (_headers.value?.messageId == m.id)
                _headers.value = next
        }
    }
    fun closeHeaders() { _headers.value = null }

    /** Descadastro: abre a confirmacao de imediato e consulta o que sera contactado. */
    fun askUnsubscribe(m: Message) {
        val guard = UnsubscribeAsk(m)
        _unsubscribe.value = guard
        app.scope.launch {
            val next = try {
                guard.copy(info = app.api.unsubscribeInfo(m.id))
            } catch (e: CancellationException) {
                // If this coroutine itself was cancelled, ensureActive rethrows; otherwise the
                // cancellation is shown as an error in the dialog.
                currentCoroutineContext().ensureActive()
                guard.copy(error = ErrorMessages.forReading(e))
            } catch (e: Exception) {
                guard.copy(error = ErrorMessages.forReading(e))
            }
            // So aplica se a caixa ainda for do mesmo envelope.
            if (_unsubscribe.value?.message?.id == m.id)
                _unsubscribe.value = next
        }
    }
    fun dismissUnsubscribe() { _unsubscribe.value = null }

    /** Descadastra de fato: pede ao backend e avisa o desfecho. */
    fun confirmUnsubscribe() {
        val guard = _unsubscribe.value ?: return
        if (guard.busy) return                      // ja em curso (evita toque duplo)
        _unsubscribe.value = guard.copy(busy = true)
        app.scope.launch {
            try {
                val r = app.api.unsubscribe(guard.message.id)
                // Closes the dialog before notifying, only on success.
                _unsubscribe.value = null
                // Prefers the backend's domain, then the target from the earlier query, which is
                // null if it never finished.
                val destino = r.domain ?: guard.info?.target ?: "o remetente"
                // For example, previousCount 3 gives " (3º pedido para este site)"; a first
                // request adds nothing.
                val repetido = if (r.previousCount > 1)
                    " (${r.previousCount}º pedido para este site)" else ""
                when (r.status) {
                    "sent" -> app.notify(
                        "Pedido de descadastro enviado a $destino$repetido.")
                    "opened" -> {
                        // Pagina de opt-out: abre para o usuario concluir la.
                        r.openUrl?.let { vm.platform.openUrl(it) }
                        app.notify(
                            "A página de descadastro de $destino abriu no navegador$repetido.")
                    }
                    else -> app.notify("O descadastro em $destino falhou: " +
                        (r.error ?: "erro ${r.httpStatus ?: ""}".trim()) + ".")
                }
            } catch (e: CancellationException) {
                // Rethrows only if this coroutine was cancelled; otherwise the failure goes back
                // to the dialog.
                currentCoroutineContext().ensureActive()
                // Clearing busy lets the user retry from the same dialog.
                _unsubscribe.value = guard.copy(error = ErrorMessages.forForm(e), busy = false)
            } catch (e: Exception) {
                _unsubscribe.value = guard.copy(error = ErrorMessages.forForm(e), busy = false)
            }
        }
    }
}
