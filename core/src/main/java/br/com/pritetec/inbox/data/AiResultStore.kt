package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.AiCategory
import br.com.pritetec.inbox.api.AiText
import br.com.pritetec.inbox.api.KeyValueStore
import br.com.pritetec.inbox.api.apiJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Local memory for AI results — generated **drafts** and **categories** —
 * keyed by thread id, most-recent-first. Three rules keep it from growing
 * without bound: drafts for one thread are capped at [PER_THREAD] (oldest
 * drafts evict first), at most [MAX] entries are kept, and everything older
 * than [TTL_MS] is dropped on load and on every write.
 *
 * What we store, besides the generated [AiText]/[AiCategory], is only
 * metadata captured with the entry — the thread's subject and project at
 * capture time.
 */
class AiResultStore(
    private val kv: KeyValueStore,
    private val now: () -> Long,
) {
    /**
     * Defaults let stored entries that lack these fields still decode.
     */
    @Serializable
    data class Entry(
        val id: Long,
        val threadId: Long,
        val at: Long,
        val instruction: String = "",
        val plus: Boolean = false,
        val subject: String = "",
        val projectId: Long? = null,
        /** The generated draft text. */
        val draft: AiText? = null,
        /** The generated category — at most one entry per thread. */
        val category: AiCategory? = null,
    )

    /** What we know about the thread at capture time, frozen into the entry. */
    class Source(
        val threadId: Long,
        val subject: String = "",
        val projectId: Long? = null,
    )

    private val _entries = MutableStateFlow(read())
    val entries: StateFlow<List<Entry>> = _entries.asStateFlow()

    /** Oldest first. */
    fun drafts(threadId: Long): List<Entry> =
        _entries.value.filter { it.threadId == threadId && it.draft != null && fresh(it) }
            .sortedBy { it.at }

    /** Newest first. */
    fun allDrafts(): List<Entry> =
        _entries.value.filter { it.draft != null && fresh(it) }

    /**
     * Relies on newest-first order, though saveCategory keeps at most one category per thread
     * anyway.
     */
    fun category(threadId: Long): Entry? =
        _entries.value.firstOrNull { it.threadId == threadId && it.category != null && fresh(it) }

    /** The most recent instruction used on this thread, or "" if none. */
    fun lastInstruction(threadId: Long): String =
        _entries.value.firstOrNull { it.threadId == threadId && fresh(it) }?.instruction ?: ""

    fun saveDraft(from: Source, instruction: String, plus: Boolean, text: AiText): Entry {
        val e = Entry(
            id = nextId(), threadId = from.threadId, at = now(),
            instruction = instruction, plus = plus,
            subject = from.subject, projectId = from.projectId, draft = text
        )
        store(listOf(e) + _entries.value)
        return e
    }

    /** Replaces the thread's previous category — there is at most one,
     *  always the latest. */
    fun saveCategory(from: Source, instruction: String, c: AiCategory): Entry {
        val e = Entry(
            id = nextId(), threadId = from.threadId, at = now(),
            instruction = instruction,
            subject = from.subject, projectId = from.projectId, category = c
        )
        store(listOf(e) + _entries.value.filterNot { it.threadId == from.threadId && it.category != null })
        return e
    }

    fun remove(id: Long) {
        store(_entries.value.filterNot { it.id == id })
    }

    fun removeCategory(threadId: Long) {
        store(_entries.value.filterNot { it.threadId == threadId && it.category != null })
    }

    /**
     * Writes directly instead of going through store, since nothing would be left to prune.
     */
    fun clear() {
        kv.remove(KEY)
        _entries.value = emptyList()
    }

    /** A fresh id even within the same millisecond. */
    private fun nextId(): Long = maxOf(now(), (_entries.value.maxOfOrNull { it.id } ?: 0L) + 1)

    /**
     * Strictly less than: an entry exactly TTL_MS (604,800,000 ms) old is already stale.
     */
    private fun fresh(e: Entry): Boolean = now() - e.at < TTL_MS

    /**
     * Input is re-sorted newest-first, so the per-thread cap drops the oldest drafts, and
     * everything read through entries keeps that order. The per-thread cap runs before MAX, and
     * category entries also count toward MAX.
     */
    private fun store(list: List<Entry>) {
        val perThread = mutableMapOf<Long, Int>()
        // merge returns the running count for this thread, so the 21st-newest draft of a thread
        // gets 21 and is dropped.
        val kept = list
            .filter { fresh(it) }
            .sortedByDescending { it.at }
            // Only draft entries count toward the per-thread cap.
            .filter { e ->
                if (e.draft == null) true
                else (perThread.merge(e.threadId, 1, Int::plus) ?: 0) <= PER_THREAD
            }
            .take(MAX)
        // An empty result deletes the key instead of writing an empty JSON list.
        if (kept.isEmpty()) kv.remove(KEY) else kv.put(KEY, apiJson.encodeToString(ListSerializer(Entry.serializer()), kept))
        _entries.value = kept
    }

    /**
     * Unreadable or corrupt stored JSON yields an empty list instead of throwing. Stale entries
     * are filtered here but stay in storage until the next write.
     */
    private fun read(): List<Entry> =
        kv.get(KEY)?.let { runCatching { apiJson.decodeFromString(ListSerializer(Entry.serializer()), it) }.getOrNull() }
            .orEmpty()
            .filter { fresh(it) }

    companion object {
        private const val KEY = "ai_results"
        const val TTL_MS = 7L * 24 * 60 * 60 * 1000 // a week
        const val PER_THREAD = 20
        const val MAX = 500
    }
}
