package br.com.pritetec.inbox.ui.composer

import br.com.pritetec.inbox.api.OutboxRequest
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.data.DraftPayload
import br.com.pritetec.inbox.db.Local_outbox
import br.com.pritetec.inbox.ui.components.guardLocal

import kotlin.uuid.Uuid

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Uma aba do Compor: liga o [ComposerViewModel] e a folha (ComposerState)
 * aos rascunhos locais, à fila de saída e ao aviso de digitação da thread.
 */
class ComposerTab(
    private val vm: ComposerViewModel,
    private val host: ComposerHost,
    private val state: MutableStateFlow<ComposerState>,
    private val clientUuid: String,
    stored: Boolean,
) {
    private val app: AppController get() = host.app
    private val scope get() = host.scope
    private val jobs = mutableListOf<Job>()

    private var typingJob: Job? = null

    /** Cabeçalho da abertura de um rascunho gravado, para decidir se houve edição. */
    private val openedHeader = if (stored) header(state.value) else null

    /** Houve edição nesta aba. Uma aba nova já começa tocada; uma aba gravada
     *  só passa a contar depois de mudar. Latch: uma vez true, fica. */
    private var edited = !stored

    /** Um anexo entrou nesta aba. Latch, como o edited. */
    private var attached = false

    /**
     * Last (accountId, threadId, payload) written by saveDraft. A new write is skipped while it is
     * equal, and it is reset to null when the content empties so the same text is written again.
     */
    private var written: Triple<Long?, Long?, DraftPayload>? = null

    /** A aba foi encerrada (descartada ou fechada): nada mais de autosalvamento. */
    var stopped = false
        private set

    /** A pergunta de fechar com correção pendente já foi respondida nesta aba. */
    var unresolvedConfirmed = false

    private val _outbox = MutableStateFlow(app.queue.outboxItem(clientUuid))
    val outbox: StateFlow<Local_outbox?> = _outbox.asStateFlow()
    /**
     * Starts true when the send is already in the outbox, so a reopened tab counts as queued even
     * after its row leaves the queue.
     */
    private var sentToQueue = _outbox.value != null

    /** O envio desta aba já foi para a fila de saída. */
    val queued: Boolean get() = sentToQueue || _outbox.value != null

    /** O envio desta aba está na Saída com status de falha. */
    val failed: Boolean get() = app.queue.outboxItem(clientUuid)?.status == "failed"

    /** O envio enfileirado já saiu (ou a linha já não está na fila). */
    fun sendDone(): Boolean =
        queued && !stopped && app.queue.outboxItem(clientUuid).let { it == null || it.status == "sent" }

    /** Acompanha as mudanças da fila de saída: atualiza os anexos e a linha desta aba. */
    fun start() {
        jobs += scope.launch {
            app.queue.version.collect {
                vm.files.refresh()
                _outbox.value = app.queue.outboxItem(clientUuid)
            }
        }
    }

    /** Recebe um job para que ele seja cancelado junto com a aba. */
    fun keep(job: Job) { jobs += job }

    fun onBodyChanged() {
        unresolvedConfirmed = false
        saveDraft()
    }

    /** A aba ganhou um anexo: salva o rascunho mesmo sem outra edição. */
    fun onAttached() {
        attached = true
        saveDraft()
    }

    private fun header(s: ComposerState) = listOf(s.accountId, s.to, s.cc, s.bcc, s.subject)

    private fun touched(): Boolean {
        // Header comparison runs only until edited latches. A new tab starts edited, so its null
        // openedHeader is never compared.
        if (!edited) edited = vm.document.edited || attached || header(state.value) != openedHeader
        return edited
    }

    /** Espelha a folha no banco local de rascunhos: sem edição, nada; sem
     *  conteúdo, apaga o rascunho; sem mudança desde a última escrita, pula. */
    fun saveDraft() {
        // A queued or stopped tab never writes a draft, so autosave cannot bring back a draft that
        // enqueue or discard deleted.
        if (stopped || queued || !touched()) return
        if (!vm.hasContent()) {
            // Marca inválida: um conteúdo novo volta a ser gravado.
            written = null
            app.drafts.get(clientUuid)?.let { app.drafts.delete(clientUuid) }
            return
        }
        val s = state.value
        val next = Triple(s.accountId, s.threadId, draftPayload(s))
        if (next == written) return
        written = next
        app.drafts.save(s.clientUuid, s.accountId, s.threadId, next.third)
    }

    private fun draftPayload(s: ComposerState): DraftPayload =
        DraftPayload(
            s.mode.apiValue, s.replyToMessageId, s.to, s.cc, s.bcc, s.subject,
            "", s.documentHtml, quotedMessageId = s.quotedMessageId, format = DraftPayload.FORMAT_DOCUMENT,
        )

    /** Copia um envio que falhou para um rascunho novo e tira o envio da fila.
     *  Devolve o id do rascunho, ou null se nada foi devolvido. */
    private fun backToDrafts(): String? {
        if (!failed) return null
        val s = state.value
        val draftId = Uuid.random().toString()
        app.drafts.save(draftId, s.accountId, s.threadId, draftPayload(s))
        // The draft copy is saved before takeBack, so the text survives if takeBack throws. If
        // takeBack returns null, the copy is deleted and null is returned.
        val taken = try {
            app.queue.takeBack(clientUuid, draftId)
        } catch (e: Exception) {
            app.notify("O texto ficou nos rascunhos, mas o envio que falhou continua na Saída: ${e.message ?: e::class.simpleName}.")
            return draftId
        }
        if (taken != null) return draftId
        app.drafts.delete(draftId)
        return null
    }

    /** Devolve um envio que falhou aos rascunhos e o reabre para edição. */
    fun editAgain() {
        vm.flush {
            // return@flush leaves only the flush block. When nothing was taken back, the tab stays
            // open and unchanged.
            val draftId = backToDrafts() ?: return@flush
            stop()
            host.onDiscarded(vm)
            app.requestOpenDraft(draftId)
        }
    }

    fun setActive(active: Boolean) {
        // Cancel first so at most one typing loop runs. No loop starts without a thread or once
        // the send has an outbox row.
        typingJob?.cancel()
        state.value.threadId?.let { tid ->
            if (active && _outbox.value == null) typingJob = scope.launch {
                while (isActive) { app.realtime.sendTyping(tid); delay(TYPING_INTERVAL_MS) }
            }
        }
    }

    fun title(): String {
        val s = state.value
        val subject = s.subject.trim()
        val base = subject.ifEmpty { if (s.mode == ComposeMode.New) "Novo e-mail" else s.mode.label }
        // A 40-character subject becomes its first 31 characters, trailing spaces trimmed, plus
        // "…", so the title is at most 32 characters.
        return if (base.length > ComposerViewModel.TAB_TITLE_MAX) base.take(ComposerViewModel.TAB_TITLE_MAX - 1).trimEnd() + "…" else base
    }

    fun status(): String? = when (_outbox.value?.status) {
        "failed" -> "falhou"
        null -> if (app.drafts.get(clientUuid) != null) "rascunho" else null
        "sent" -> null
        else -> "enviando…"
    }

    /** Reenvia com o conteúdo atual do editor, como um envio novo com outro id. */
    fun resend(request: OutboxRequest) {
        // A fresh clientUuid makes this a separate send, while the old clientUuid identifies the
        // failed one being replaced.
        val entity = request.copy(clientUuid = Uuid.random().toString())
        // The success notice appears only when the guarded call yields true.
        if (guardLocal({ app.notify(it) }, "Não deu para tentar de novo") {
                app.queue.resendEdited(clientUuid, entity, state.value.threadId)
            } == true) {
            app.notify("Na fila de saída de novo, como envio novo, com o que está no editor.")
        }
    }

    /** Fecha a aba: um envio que falhou volta aos rascunhos; uma aba editada
     *  salva o rascunho ou, se ficou vazia, apaga anexos e rascunho. */
    fun close() {
        vm.flush {
            if (failed) {
                backToDrafts()
            } else if (!queued && touched()) {
                if (vm.hasContent()) saveDraft()
                else {
                    // An edited tab that ended empty leaves neither attachments nor draft behind.
                    vm.files.removeAll()
                    app.drafts.delete(clientUuid)
                }
            }
            stop()
        }
    }

    /** Descarta a aba: anexos, rascunho e um envio que falhou na Saída. */
    fun discard() {
        vm.files.removeAll()
        app.drafts.delete(clientUuid)
        // stop comes before discardFailed, so a later saveDraft cannot recreate the draft just
        // deleted.
        stop()
        guardLocal({ app.notify(it) }, "Não deu para tirar o envio da Saída") {
            app.queue.discardFailed(clientUuid)
        }
        host.onDiscarded(vm)
    }

    /** Põe o pedido na fila de saída e apaga o rascunho local. */
    fun enqueue(request: OutboxRequest) {
        typingJob?.cancel()
        app.queue.enqueue(request, state.value.threadId)
        // Keeps queued true even if outboxItem later returns null.
        sentToQueue = true
        // Deleted after enqueue. saveDraft now returns early because queued is true.
        app.drafts.delete(clientUuid)
        _outbox.value = app.queue.outboxItem(clientUuid)
        val waiting = vm.files.waiting()
        app.notify(
            if (waiting > 0) "Na fila de saída: sai sozinho quando os anexos terminarem."
            else "Na fila de saída."
        )
    }

    /** Encerra a aba de vez: cancela os jobs dela e libera o documento. */
    private fun stop() {
        stopped = true
        typingJob?.cancel()
        jobs.forEach { it.cancel() }
        // After dispose the document must not be used; stopped guards the autosave paths.
        vm.document.dispose()
    }

    private companion object {
        const val TYPING_INTERVAL_MS: Long = 5_000
    }
}
