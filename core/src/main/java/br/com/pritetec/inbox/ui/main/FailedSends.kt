package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.OutboxRequest
import br.com.pritetec.inbox.api.apiJson
import br.com.pritetec.inbox.data.DraftPayload
import br.com.pritetec.inbox.db.Local_outbox
import br.com.pritetec.inbox.editor.Addresses
import br.com.pritetec.inbox.editor.ComposeDocument
import br.com.pritetec.inbox.html.SendHtml
import br.com.pritetec.inbox.ui.components.guardLocal
import br.com.pritetec.inbox.ui.composer.ComposeMode
import br.com.pritetec.inbox.ui.composer.ComposerViewModel
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Actions on a failed send in the outbox: edit it again or discard it.
 */
object FailedSends {

    /** Failed send → the open tab that sent it edits again, else the send is reopened as a draft in a new tab. */
    @OptIn(ExperimentalUuidApi::class)
    fun edit(vm: MainViewModel, row: Local_outbox): Boolean {
        // An open tab that owns this send edits it in place, so no second draft is created.
        tabOf(vm, row)?.let { tab ->
            tab.editAgain()
            return true
        }

        val app = vm.app
        val notify: (String) -> Unit = { app.notify(it) }
        // The queue row is read again because the passed row may be stale. Only a row that is
        // still failed may be reopened.
        val current = app.queue.outboxItem(row.client_uuid) ?: return false
        if (current.status != "failed") return false
        val payload = draftOf(row)
        if (payload == null) {
            notify("Não deu para editar e reenviar: o e-mail guardado neste aparelho não pôde ser lido.")
            return false
        }

        // The reopened draft gets a fresh id, not the send's own UUID.
        val newId = Uuid.random().toString()
        val reopened = guardLocal(notify, "Não deu para editar e reenviar") {
            app.drafts.save(newId, row.account_id, row.thread_id, payload)
            app.queue.takeBack(row.client_uuid, newId)
        }

        // A null result means saving or taking back did not finish. The draft may already be saved
        // under newId, so it is deleted.
        if (reopened == null) {
            guardLocal(notify, "Não deu para apagar o rascunho de sobra") { app.drafts.delete(newId) }
            return false
        }
        // If the draft can't be read back, the send has still been taken back, so this returns
        // true without opening a tab.
        app.drafts.get(newId)?.let { vm.openDraft(it) }
        return true
    }

    /** Drop a failed send from the queue. */
    fun discard(vm: MainViewModel, row: Local_outbox) {
        guardLocal({ vm.app.notify(it) }, "Não deu para descartar o envio") {
            vm.app.queue.discardFailed(row.client_uuid)
        }
    }

    private fun tabOf(vm: MainViewModel, row: Local_outbox): ComposerViewModel? =
        vm.tabs.value.firstOrNull { it.state.value.clientUuid == row.client_uuid }

    /**
     * The compose payload a failed row holds, or `null` when its stored request can't be decoded.
     */
    fun draftOf(row: Local_outbox): DraftPayload? {
        // Any decode failure gives null instead of throwing.
        val request = runCatching {
            apiJson.decodeFromString<OutboxRequest>(row.payload_json)
        }.getOrNull() ?: return null
        // A reply id means Reply. A thread without a reply id is treated as Forward.
        val mode = when {
            request.replyToMessageId != null -> ComposeMode.Reply
            row.thread_id != null -> ComposeMode.Forward
            else -> ComposeMode.New
        }
        return DraftPayload(
            mode = mode.apiValue,
            replyToMessageId = request.replyToMessageId,
            to = Addresses.format(request.to),
            cc = Addresses.format(request.cc),
            bcc = Addresses.format(request.bcc),
            subject = request.subject,
            html = ComposeDocument.fromSent(
                html = request.html.ifBlank { SendHtml.fromText(request.text) },
            ),
            format = DraftPayload.FORMAT_DOCUMENT,
        )
    }
}
