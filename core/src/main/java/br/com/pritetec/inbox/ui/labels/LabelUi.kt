package br.com.pritetec.inbox.ui.labels

import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.LabelChange
import br.com.pritetec.inbox.api.MailLabel
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.api.ThreadAction
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.changeMessageLabels
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.data.ThreadChange
import br.com.pritetec.inbox.ui.main.MainViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Etiquetas - o sheet de etiquetar em uma ou mais conversas, o estado
 * (nenhuma/algumas/todas) de cada etiqueta e o toggle (nas conversas, pela
 * posicao ou numa mensagem do leitor), com o detalhe do leitor, o cache e a
 * lista local atualizados.
 */
class LabelUi(private val vm: MainViewModel) {
    private val app: AppController get() = vm.app

    private val _dialog = MutableStateFlow<LabelDialog?>(null)
    val dialog: StateFlow<LabelDialog?> = _dialog.asStateFlow()

    fun open(d: LabelDialog) { _dialog.value = d }
    fun close() { _dialog.value = null }

    /**
     * As conversas alcancadas pelos ids selecionados: as carregadas da lista e,
     * alem disso, a que esta aberta no leitor, quando pertence aos ids e ainda
     * nao esta entre as carregadas.
     */
    fun threads(ids: List<Long>): List<ThreadSummary> {
        val loaded = vm.lists.loaded(ids)
        val open = vm.reader.value.detail?.thread
            ?.takeIf { it.id in ids && loaded.none { t -> t.id == it.id } }
        return loaded + listOfNotNull(open)
    }

    // Etiquetas aplicaveis ao conjunto: nao vazio e todas as conversas na conta e
    // no projeto aceitos pela propria etiqueta.
    fun usable(threads: List<ThreadSummary>): List<MailLabel> =
        app.labels.labels.value.filter { l ->
            threads.isNotEmpty() && threads.all { l.appliesTo(it.accountId, it.projectId) }
        }

    // Estado de uma etiqueta frente ao conjunto de conversas: nenhuma, algumas
    // ou todas a tem.
    fun state(label: MailLabel, threads: List<ThreadSummary>): LabelState {
        val has = threads.count { label.id in it.labelIds }
        return when (has) {
            0 -> LabelState.None
            // The 0 case is matched first, so an empty list gives None, not All; one thread with
            // the label among three gives Some.
            threads.size -> LabelState.All
            else -> LabelState.Some
        }
    }

    // O toggle de um clique sobre etiquetar nas conversas: adicionar quando nem
    // todas a tem, remover quando todas ja a tem.
    fun toggleOnThreads(ids: List<Long>, label: MailLabel) {
        val threads = threads(ids)
        // If no target thread is found, no action is sent.
        if (threads.isEmpty()) return
        // Some counts as not all, so a mixed set gets the label added to every thread.
        val remove = state(label, threads) == LabelState.All
        vm.actions.run(threads.map { it.id }, if (remove) ThreadAction.LabelRemove else ThreadAction.LabelAdd, label.id)
        // a etiqueta aparece/some no leitor da conversa subjacente na hora
        patchOpenMessages(threads.map { it.id }) { list -> if (remove) list - label.id else (list + label.id).distinct() }
    }

    // toggle pela posicao n (a partir de 1): as conversas alvo e a etiqueta da
    // posicao; uma etiqueta nao aplicavel nao faz nada. Devolve se fez alguma coisa.
    fun toggleNth(n: Int): Boolean {
        val ids = vm.targetIds()
        val threads = threads(ids)
        // An n of zero, a negative n or one past the end finds no label and returns false.
        val l = app.labels.labels.value.getOrNull(n - 1) ?: return false
        if (l !in usable(threads)) return false
        toggleOnThreads(ids, l)
        return true
    }

    // Liga/desliga a etiqueta numa mensagem conforme ela ja a tem.
    fun toggleOnMessage(message: Message, label: MailLabel) {
        val has = label.id in message.labelIds
        setOnMessage(message.id, if (has) LabelChange(remove = listOf(label.id)) else LabelChange(add = listOf(label.id)))
    }

    // Aplica uma mudanca de etiquetas numa mensagem pela API e reflete o
    // resultado no leitor; uma falha vira aviso.
    fun setOnMessage(messageId: Long, change: LabelChange) {
        app.scope.launch {
            try {
                val result = app.api.changeMessageLabels(messageId, change)
                // The labels returned by the API replace the message's whole list; they are not
                // merged with the local one.
                patchMessage(messageId, result.labelIds)
            } catch (e: CancellationException) {
                // repassa o cancelamento da propria corrotina; senao e uma falha comum
                currentCoroutineContext().ensureActive()
                app.notify("Não deu para mudar as etiquetas: ${ErrorMessages.forReading(e)}")
            } catch (e: Exception) {
                app.notify("Não deu para mudar as etiquetas: ${ErrorMessages.forReading(e)}")
            }
        }
    }

    // Reflete novas etiquetas da mensagem no detalhe do leitor (chip na hora) e,
    // se o detalhe carregado ainda tem a mensagem, no cache e na lista local (as
    // etiquetas da conversa, derivadas das mensagens).
    private fun patchMessage(messageId: Long, labelIds: List<Long>) {
        val detail = vm.reader.value.detail ?: return
        // If the loaded detail doesn't contain the message, for example because another thread is
        // open, nothing is patched, not even the cache.
        if (detail.messages.none { it.id == messageId }) return
        val messages = detail.messages.map { if (it.id == messageId) it.copy(labelIds = labelIds) else it }
        // Thread labels are the union of its messages' labels: messages [1, 2] and [2, 3] give [1,
        // 2, 3].
        val thread = detail.thread.copy(labelIds = messages.flatMap { it.labelIds }.distinct())
        val next = detail.copy(thread = thread, messages = messages)
        // aplica no estado do leitor so se a conversa aberta ainda e a mesma
        // desta mensagem; se trocou (ou fechou) durante o ajuste, descarta.
        vm.readerModel.update { if (it.threadId == thread.id) it.copy(detail = next) else it }
        app.inbox.cache.putDetail(next)
        app.applyThreadChanges(listOf(ThreadChange.Updated(thread)))
    }

    // Aplica uma mudanca de etiqueta a conversa aberta e as mensagens carregadas,
    // na hora - uma acao em lote afeta a conversa subjacente sem abri-la.
    private fun patchOpenMessages(threadIds: List<Long>, edit: (List<Long>) -> List<Long>) {
        val detail = vm.reader.value.detail ?: return
        // This only applies when the thread open in the reader is one of the targets; otherwise
        // the action reaches only the list.
        if (detail.thread.id !in threadIds) return
        val messages = detail.messages.map { it.copy(labelIds = edit(it.labelIds)) }
        val thread = detail.thread.copy(labelIds = messages.flatMap { it.labelIds }.distinct())
        val next = detail.copy(thread = thread, messages = messages)
        // The same guard as in patchMessage: if the reader switched threads, the state stays as it
        // is.
        vm.readerModel.update { if (it.threadId == next.thread.id) it.copy(detail = next) else it }
        app.inbox.cache.putDetail(next)
    }

}
