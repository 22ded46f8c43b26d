package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.BulkResult
import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.ThreadAction
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.app.NoticeAction
import br.com.pritetec.inbox.app.launchCatching
import br.com.pritetec.inbox.data.ThreadChange
import br.com.pritetec.inbox.data.ThreadPrediction
import br.com.pritetec.inbox.data.can
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Actions on the threads of the list.
 * The rule is to show predicted state and reconcile with the server afterwards.
 */
class ListActions(
    private val app: AppController,
    private val scope: CoroutineScope,
    private val lists: ThreadListModel,
    private val reader: ReaderLink,
) {
    /** Gives access to the thread open in the reader. */
    interface ReaderLink {
        fun openThread(): ThreadSummary?
    }

    private val _confirmDelete = MutableStateFlow<List<Long>?>(null)
    /** Pending ids of the exclude-forever confirmation dialog, or null if closed. */
    val confirmDelete: StateFlow<List<Long>?> = _confirmDelete.asStateFlow()

    /** Clarification shown in the confirmation dialog. */
    private val _deleteNote = MutableStateFlow("")
    val deleteNote: StateFlow<String> = _deleteNote.asStateFlow()

    /** Whether the pending exclusion was asked from the Trash. */
    private var askedInTrash = false


    /**
     * Removes the threads: outside the Trash and without [permanent] they go to the
     * Trash; otherwise the removal for good is asked for confirmation first.
     */
    fun delete(ids: List<Long>, permanent: Boolean) {
        if (ids.isEmpty()) return
        // Nothing happens if any known thread lacks the needed permission.
        val inTrash = lists.openFolderUse() == "trash"
        val need = if (permanent || inTrash) "delete_forever" else "trash"
        if (known(ids).any { !app.can(it.projectId, need) }) {
            app.notify(if (need == "trash") NO_TRASH else NO_DELETE_FOREVER)
            return
        }
        // Outside the Trash: only goes to the Trash, no confirmation in the middle.
        if (!permanent && !inTrash) {
            run(ids, ThreadAction.Trash)
            return
        }
        // Inside the Trash, only threads known to live only there go to the dialog. Any permanent
        // request from another folder asks about every id.
        val sure = if (inTrash) onlyInTrash(ids) else ids
        // Without permanent, threads that don't live only in the Trash are just trashed.
        if (!permanent) run(ids - sure.toSet(), ThreadAction.Trash)
        if (sure.isEmpty()) {
            // Only a permanent request explains why nothing is deleted.
            if (permanent) app.notify(nothingInTrashText(ids.size))
            return
        }
        // Threads left out of a permanent request are counted in the dialog's note.
        val kept = if (permanent) ids.size - sure.size else 0
        _deleteNote.value = deleteText(inTrash, kept)
        askedInTrash = inTrash
        _confirmDelete.value = sure
    }

    /**
     * The threads that, by the known and indexed state, live only in the Trash.
     * Threads whose state is not known stay out.
     */
    private fun onlyInTrash(ids: List<Long>): List<Long> {
        val folders = app.inbox.folderIndex()
        val sure = known(ids).filter { folders.onlyIn(it, "trash") }.map { it.id }.toSet()
        // Filters the caller's list against the set, so the caller's order and any repeated ids
        // are kept.
        return ids.filter { it in sure }
    }

    /**
     * Answers the exclusion dialog. The dialog always closes; the threads are
     * deleted only if the user confirmed.
     */
    fun answerDelete(confirm: Boolean) {
        // An answer when no dialog is pending does nothing.
        val asked = _confirmDelete.value ?: return
        // The dialog is closed before anything runs, so a second answer finds nothing pending.
        _confirmDelete.value = null
        if (!confirm) return
        // The Trash state is checked again because it may have changed while the dialog was open.
        // Only threads still living only in the Trash are deleted.
        val ids = if (askedInTrash) onlyInTrash(asked) else asked
        // If something changed from the Trash while the question was open, it now
        // lives elsewhere and stays out: say it, not change the content silently.
        if (ids.size < asked.size) app.notify(changedText(asked.size - ids.size))
        run(ids, ThreadAction.Delete)
    }

    /**
     * Run a bulk action with an optimistic update. The rows move right away; if the
     * server refuses, the refused rows are restored from the snapshot taken beforehand
     * and the counters are reloaded.
     */
    fun run(ids: List<Long>, action: ThreadAction, target: Long? = null) {
        if (ids.isEmpty()) return
        // Ids not loaded and not open have no summary, so they get no prediction. They are still
        // sent to the server.
        val before = known(ids)
        val folders = app.inbox.folderIndex()
        // A null prediction means the thread leaves the current list, so its row is removed rather
        // than updated.
        val after = before.map { ThreadPrediction.after(it, action, folders, target) }
        val changes = before.zip(after) { thread, next ->
            if (next == null) ThreadChange.Removed(thread.id) else ThreadChange.Updated(next)
        }
        app.applyThreadChanges(changes)
        app.predictUnread(before, after)
        // The snapshot from before the prediction is passed along so a refusal or Undo can put the
        // rows back as they were.
        send(ids, action, target, before)
    }

    /**
     * Undo a lote de lixeira: volta cada linha ao estado de antes e manda
     * restaurar no servidor.
     */
    private fun undoTrash(before: List<ThreadSummary>) {
        app.applyThreadChanges(before.map { ThreadChange.Updated(it) })
        send(before.map { it.id }, ThreadAction.Restore, null, before)
    }

    /**
     * Undo a lote movido: volta cada linha ao estado de antes e move as conversas
     * de volta a primeira pasta de origem que nao seja de sistema. Conversas sem
     * essa pasta nao vao ao servidor.
     */
    private fun undoMove(before: List<ThreadSummary>) {
        val folders = app.inbox.folderIndex()
        app.applyThreadChanges(before.map { ThreadChange.Updated(it) })
        // Threads are grouped by their first folder that isn't a system folder, so each origin
        // gets a single Move request. A thread with no such folder is restored on screen only.
        before.groupBy { t -> t.folderIds.firstOrNull { folders.use(it) !in UNDO_SKIP } }
            .forEach { (origin, threads) ->
                if (origin != null) send(threads.map { it.id }, ThreadAction.Move, origin, threads)
            }
    }

    /**
     * Sends the action to the server: reverts the refused threads, reports what was
     * done and refreshes the counters.
     */
    private fun send(ids: List<Long>, action: ThreadAction, target: Long?, before: List<ThreadSummary>) {
        // If the call itself fails, every sent id is reverted, not just the refused ones.
        scope.launchCatching(onError = { e -> revert(before, ids, ErrorMessages.forReading(e)) }) {
            val result = app.inbox.bulk(ids, action, target)
            // Rejected threads come back into place, with the first failure's message.
            result.failed.firstOrNull()?.let { first ->
                revert(before, result.failed.map { it.id }, first.message)
            }
            report(action, result, before)
            app.refreshCountersSoon()
        }
    }

    /** Prediction corrected by the server: the given threads come back into place, and the counters re-read. */
    private fun revert(before: List<ThreadSummary>, ids: List<Long>, reason: String?) {
        // Only ids present in the snapshot can be restored. Ids that were never known are not
        // touched on screen.
        val back = before.filter { it.id in ids }.map { ThreadChange.Updated(it) }
        app.applyThreadChanges(back)
        app.refreshCountersSoon()
        // If there is no message, the notice ends without a reason.
        app.notify("Não deu para alterar ${conversations(ids.size)}" + (reason?.let { ": $it" } ?: ""))
    }

    /**
     * The notice after the server's answer, with Undo for the finished trash and
     * move; the rest has no reverse and gets no button.
     */
    private fun report(action: ThreadAction, result: BulkResult, before: List<ThreadSummary>) {
        val n = result.done.size
        // When the server finished nothing, no notice is shown; any refusal was already reported
        // by revert.
        if (n == 0) return
        val text = doneText(action, n) ?: return
        // Undo covers only the threads the server finished, using their state from before the
        // action.
        val done = before.filter { it.id in result.done }
        val undo = when (action) {
            ThreadAction.Trash ->
                if (done.isNotEmpty()) NoticeAction("Desfazer") { undoTrash(done) } else null
            ThreadAction.Move ->
                if (done.isNotEmpty()) NoticeAction("Desfazer") { undoMove(done) } else null
            else -> null
        }
        app.notify(text, undo)
    }

    /** Summaries of the ids: those loaded in the list, plus the open thread if it isn't among them. */
    private fun known(ids: List<Long>): List<ThreadSummary> {
        val loaded = lists.loaded(ids)
        val open = reader.openThread()
        // The open thread is added only if it was asked for and isn't already loaded, so no id
        // appears twice.
        val leftOut = open?.takeIf { it.id in ids && loaded.none { r -> r.id == it.id } }
        return loaded + listOfNotNull(leftOut)
    }

    companion object {
        /** Folder uses that are never an origin to move back to. */
        private val UNDO_SKIP = setOf("sent", "drafts", "trash", "junk")

        const val NO_TRASH = "Você não tem permissão para mover para a Lixeira."
        const val NO_DELETE_FOREVER = "Você não tem permissão para excluir de vez."

        /** Counts conversations in Portuguese. */
        fun conversations(n: Int) =
            if (n == 1) "1 conversa" else "$n conversas"

        /**
         * The question detail: what goes along and that it cannot be undone, plus
         * how many selected conversations are left out.
         */
        fun deleteText(inTrash: Boolean, keptOut: Int): String {
            if (!inTrash) {
                return "Não dá para desfazer. Cada conversa sai inteira, com as mensagens de " +
                    "todas as pastas (inclusive as respostas em Enviados), do servidor de e-mail e " +
                    "do WeS Inbox, com os anexos."
            }
            val base = "Não dá para desfazer. As mensagens saem do servidor de e-mail e do " +
                "WeS Inbox, com os anexos."
            if (keptOut == 0) return base
            // Portuguese verbs agree with the count: "fica"/"tem" for one conversation,
            // "ficam"/"têm" for several.
            val ficam = if (keptOut == 1) "fica" else "ficam"
            val tem = if (keptOut == 1) "tem" else "têm"
            return "$base ${conversations(keptOut)} da seleção $ficam de fora: $tem mensagens fora " +
                "da Lixeira (como uma resposta nova na Entrada ou as cópias em Enviados), que " +
                "iriam junto."
        }

        /** Tells how many conversations changed while the question was open and were left out. */
        fun changedText(n: Int): String = if (n == 1)
            "1 conversa ficou fora da exclusão: mudou enquanto a pergunta estava aberta e " +
                "já não está só na Lixeira."
        else
            "$n conversas ficaram fora da exclusão: mudaram enquanto a pergunta estava " +
                "aberta e já não estão só na Lixeira."

        /** Explains why nothing was deleted when the threads have messages outside the Trash. */
        fun nothingInTrashText(n: Int): String {
            val tem = if (n == 1) "A conversa tem" else "As $n conversas têm"
            return "Nada excluído: $tem mensagens fora da Lixeira (como uma " +
                "resposta nova na Entrada ou as cópias em Enviados). Para excluir a " +
                "conversa inteira, use Excluir de vez numa pasta fora da Lixeira."
        }

        /** What to say after the server's done; null for actions that get no notice. */
        fun doneText(action: ThreadAction, n: Int): String? {
            // The plural suffix applies to the participles. "na Lixeira" has none, so Trash uses
            // no suffix.
            val s = if (n == 1) "" else "s"
            val c = conversations(n)
            return when (action) {
                ThreadAction.Archive -> "$c arquivada$s"
                ThreadAction.Spam -> "$c movida$s para o Spam"
                ThreadAction.NotSpam -> "$c devolvida$s à Entrada"
                ThreadAction.Trash -> "$c na Lixeira"
                ThreadAction.Restore -> "$c restaurada$s"
                ThreadAction.Delete -> "$c excluída$s definitivamente"
                ThreadAction.Move -> "$c movida$s"
                else -> null
            }
        }


    }
}
