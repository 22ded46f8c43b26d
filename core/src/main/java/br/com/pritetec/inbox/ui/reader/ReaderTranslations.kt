package br.com.pritetec.inbox.ui.reader

import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.api.MessageTranslation
import br.com.pritetec.inbox.api.ThreadDetail
import br.com.pritetec.inbox.api.TranslateLanguages
import br.com.pritetec.inbox.api.translateMessage
import br.com.pritetec.inbox.app.launchCatching
import br.com.pritetec.inbox.ui.main.MainViewModel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Translating a thread on screen.
 *
 * Translating is its **own** state, kept apart from the thread: the thread on screen is never
 * written, so switching off is instant and free.
 *
 * The language a translation goes to is [target], stored under the key `translate_to`.
 */
class ReaderTranslations internal constructor(private val vm: MainViewModel) {

    private val app get() = vm.app

    private val _state = MutableStateFlow<Map<Long, ThreadTranslation>>(emptyMap())
    val state: StateFlow<Map<Long, ThreadTranslation>> = _state.asStateFlow()

    /** The language a translation goes to: the reader's pick, or pt-BR. */
    fun target(): String =
        app.prefs.string("translate_to", "pt-BR")
            .takeIf { it in TranslateLanguages.TARGETS } ?: "pt-BR"

    /** Whether [detail] has anything worth offering to translate at all. */
    fun offers(detail: ThreadDetail): Boolean =
        detail.messages.any { it.lang != null && !TranslateLanguages.same(it.lang, target()) }

    /** The state for one thread, or null if it was never translated. */
    fun of(threadId: Long): ThreadTranslation? = _state.value[threadId]

    /**
     * The bubble button: a first press translates; a translated thread's button flips between
     * the translation and the original, in memory.
     */
    fun toggle(detail: ThreadDetail) {
        val current = of(detail.thread.id)
        // A changed target or a failed last attempt means a new translation. While a request is
        // running, presses are ignored.
        if (current != null && current.to == target() && !current.failed) {
            if (!current.running) set(detail.thread.id) { it.copy(showing = !it.showing) }
        } else {
            translate(detail)
        }
    }

    /**
     * Change the reader's language: remember it for other threads and re-translate this one
     * into it if it already has a translation state.
     */
    fun changeTarget(detail: ThreadDetail?, to: String) {
        app.prefs.setString("translate_to", to)
        if (detail != null && of(detail.thread.id) != null) translate(detail)
    }

    /** Drops a thread's translation, so it shows the original again. */
    fun dismiss(threadId: Long) {
        _state.update { it - threadId }
    }

    fun translate(detail: ThreadDetail) {
        val threadId = detail.thread.id
        val to = target()
        val pending = detail.messages.filter {
            // Messages already in the target language, or with a blank body, are skipped.
            !TranslateLanguages.same(it.lang, to) && (it.bodyHtml ?: it.bodyText ?: "").isNotBlank()
        }
        // Nothing to send, so no request is made: the state just carries the notice and is not
        // running.
        if (pending.isEmpty()) {
            _state.update { it + (threadId to ThreadTranslation(to,
                notice = "Esta conversa já está em ${TranslateLanguages.name(to)}.")) }
            return
        }
        _state.update { it + (threadId to ThreadTranslation(to, running = true)) }
        // A failure still records state, with no results and failed set, so the next press
        // retries.
        app.scope.launchCatching(onError = { finish(threadId, to, emptyMap(), ErrorMessages.forReading(it)) }) {
            // With five pending messages, at most two requests are in flight at any moment.
            val gate = Semaphore(PARALLEL)
            // Parallel, but only a couple at a time.
            val done = coroutineScope {
                pending.map { m ->
                    async { gate.withPermit { m.id to app.api.translateMessage(m.id, to) } }
                }.awaitAll()
            }
            finish(threadId, to, done.toMap(), null)
        }
    }

    private fun finish(
        threadId: Long,
        to: String,
        results: Map<Long, MessageTranslation>,
        error: String?,
    ) {
        // Messages the service did not translate are left out, so they render as the original.
        val done = results.filterValues { it.translated }
        val notice = when {
            error != null -> "Não deu para traduzir: $error"
            done.isEmpty() -> "Esta conversa já está em ${TranslateLanguages.name(to)}."
            done.values.any { it.partial } -> "O e-mail é longo: o fim ficou no original."
            else -> null
        }
        set(threadId) {
            // The entry is replaced whole: running ends, and it shows the translation only if at
            // least one message came back translated. An entry now for another language is kept.
            if (it.to != to) it
            else ThreadTranslation(to, done, showing = done.isNotEmpty(), notice = notice, failed = error != null)
        }
    }

    private fun set(threadId: Long, change: (ThreadTranslation) -> ThreadTranslation) {
        // Only an entry that still exists is changed. If the thread was dismissed while a request
        // ran, its late result is dropped and the thread stays on the original.
        _state.update { all -> all[threadId]?.let { all + (threadId to change(it)) } ?: all }
    }

    companion object {
        /** This many messages go out at a time. */
        private const val PARALLEL = 2

        /**
         * [detail] with the translation swapped in — what the reader renders. The original
         * [detail] is never touched: turning the translation off is this returning to the
         * argument, costing nothing.
         */
        fun applied(detail: ThreadDetail, tr: ThreadTranslation?): ThreadDetail {
            if (tr == null || !tr.showing || tr.byMessage.isEmpty()) return detail
            val messages = detail.messages.map { m ->
                val t = tr.byMessage[m.id] ?: return@map m
                m.translatedMessage(t)
            }
            // The first translated subject among the messages wins, else the thread's own.
            val subject = detail.messages.firstNotNullOfOrNull { tr.byMessage[it.id]?.subject }
                ?: detail.thread.subject
            return detail.copy(thread = detail.thread.copy(subject = subject), messages = messages)
        }

        /**
         * Any field the translation leaves null keeps the original's value.
         */
        private fun Message.translatedMessage(t: MessageTranslation): Message = copy(
            subject = t.subject ?: subject,
            bodyText = t.bodyText ?: bodyText,
            bodyHtml = t.bodyHtml ?: bodyHtml,
        )
    }
}
