/*
 * Caches thread lists per view key and thread details as JSON in the local database, each detail
 * with a stale flag that detailEntry returns. apply merges thread changes into every cached view
 * and then into cached details, all inside one writeTransaction. JSON that no longer decodes is
 * treated as absent.
 */
package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.ThreadDetail
import br.com.pritetec.inbox.api.ThreadFilter
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.apiJson
import br.com.pritetec.inbox.db.LocalDatabase

import kotlin.time.Clock

class ThreadCache(private val db: LocalDatabase) {
    private val q get() = db.localCacheQueries

    fun list(filter: ThreadFilter): List<ThreadSummary> = read(filter.cacheKey)
    fun putList(filter: ThreadFilter, items: List<ThreadSummary>) =
        writeTransaction { write(filter.cacheKey, items) }

    fun detail(id: Long): ThreadDetail? = detailEntry(id)?.detail

    fun detailEntry(id: Long): CachedDetail? {
        val cached = q.detailGet(id).executeAsOneOrNull() ?: return null
        val detail = runCatching { apiJson.decodeFromString<ThreadDetail>(cached.json) }.getOrNull()
            ?: return null
        return CachedDetail(detail, cached.stale)
    }

    fun putDetail(detail: ThreadDetail) {
        // Only the last 30 messages are stored, so a 45-message thread is cached with messages 16
        // to 45.
        val minimized = detail.copy(messages = detail.messages.takeLast(30))
        writeTransaction {
            q.detailPut(detail.thread.id, apiJson.encodeToString(minimized), Clock.System.now().toEpochMilliseconds())
            q.detailFresh(detail.thread.id)
            q.detailTrim(MAX_DETAILS)
            q.staleTrim()
        }
    }

    fun markDetailStale(id: Long): Boolean {
        q.detailMarkStale(id)
        return detailEntry(id) != null
    }

    fun invalidateAll() = writeTransaction {
        q.detailMarkAllStale()
        q.threadsClearAll()
    }

    fun clearAll() = writeTransaction {
        q.detailClearAll()
        q.staleClearAll()
        q.threadsClearAll()
    }

    fun apply(changes: List<ThreadChange>, folders: FolderIndex, userId: Long?) {
        if (changes.isEmpty()) return
        writeTransaction {
            val views = q.viewKeys().executeAsList()
            // Computed once before the loop from every change id, for the search-view check below.
            val touchedViewKeys = changes.flatMap { q.viewKeysWithThread(it.id).executeAsList() }.toSet()
            for (key in views) {
                // A key that no longer parses into a filter has its view cleared and is skipped.
                val filter = ThreadFilter.fromCacheKey(key) ?: run {
                    q.clearView(key)
                    continue
                }
                // Views com termo de busca só são mescladas quando alguma thread delas foi tocada.
                if (!filter.query.isNullOrBlank() && key !in touchedViewKeys) continue
                val before = read(key)
                // Changes fold in list order, each merging into the result of the previous one.
                val after = changes.fold(before) { items, change ->
                    merge(items, change, filter, folders, userId)
                }
                if (after != before) write(key, after)
            }
            changes.forEach { applyToDetail(it) }
        }
    }

    private fun merge(
        items: List<ThreadSummary>,
        change: ThreadChange,
        filter: ThreadFilter,
        folders: FolderIndex,
        userId: Long?,
    ): List<ThreadSummary> {
        // fits stays null for changes other than Updated, such as Removed.
        val fits = (change as? ThreadChange.Updated)?.let {
            ViewMatch.fits(filter, it.thread, folders, userId)
        }
        return ViewMerge.apply(items, change, fits, filter.order)
    }

    /**
     * Updated rewrites only a detail already cached and decodable, replacing its thread while
     * keeping its messages.
     */
    private fun applyToDetail(change: ThreadChange) = when (change) {
        is ThreadChange.Removed -> {
            q.deleteThreadEverywhere(change.id)
            q.detailDelete(change.id)
        }
        is ThreadChange.Updated -> detail(change.id)?.let { current ->
            q.detailUpdateJson(apiJson.encodeToString(current.copy(thread = change.thread)), change.id)
        }
    }

    /**
     * beginWrite runs inside the same transaction as body, so an exception from body rolls back
     * both.
     */
    internal fun writeTransaction(body: () -> Unit) =
        db.transaction {
            q.beginWrite()
            body()
        }

    /**
     * Rows that fail to decode are dropped, so the list can be shorter than what is stored.
     */
    private fun read(key: String): List<ThreadSummary> =
        q.threadsByView(key).executeAsList()
            .mapNotNull { runCatching { apiJson.decodeFromString<ThreadSummary>(it) }.getOrNull() }

    private fun write(key: String, items: List<ThreadSummary>) {
        // The view is cleared first and rows get positions 0 to n-1, which preserves list order.
        q.clearView(key)
        items.forEachIndexed { position, thread ->
            q.putThread(key, thread.id, position.toLong(), apiJson.encodeToString(thread))
        }
    }

    companion object {
        const val MAX_DETAILS = 500L
    }
}
