package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.ThreadDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Thread detail fetches, shared per thread id: a request for a thread that is already being
 * fetched gets the fetch in flight.
 */
class ThreadDetails(
    private val cache: ThreadCache,
    private val scope: CoroutineScope,
    private val download: suspend (Long) -> ThreadDetail,
) {
    private val running = MutableStateFlow<Map<Long, Deferred<ThreadDetail>>>(emptyMap())
    private val _fetching = MutableStateFlow<Set<Long>>(emptySet())
    val fetching: StateFlow<Set<Long>> = _fetching.asStateFlow()

    /** Details as they are fetched. */
    private val _fetched = MutableSharedFlow<ThreadDetail>(extraBufferCapacity = 64)
    val fetched: SharedFlow<ThreadDetail> = _fetched.asSharedFlow()

    /** The thread open in the reader; a change to it triggers a refetch. */
    val openId = MutableStateFlow<Long?>(null)

    /** The cached detail if any, and a flag for whether it should be refetched. */
    fun cached(id: Long): CachedDetail? = cache.detailEntry(id)
    /**
     * A thread with no cached entry always needs a fetch.
     */
    fun needsFetch(id: Long): Boolean = cached(id)?.stale ?: true

    fun request(id: Long): Deferred<ThreadDetail> {
        // Returns the fetch already in flight for this id instead of starting a second one.
        running.value[id]?.let { return it }
        // Lazy, so the fetch cannot finish and remove its entry before it is registered, and a job
        // that loses the race is cancelled without ever downloading.
        val job = scope.async(start = CoroutineStart.LAZY) { fetch(id) }
        // Another caller may have registered a fetch for the same id in the meantime.
        do {
            val current = running.value
            current[id]?.let {
                job.cancel()
                return it
            }
        } while (!running.compareAndSet(current, current + (id to job)))
        // Added before the job starts, so the removal in fetch always comes after this.
        _fetching.update { it + id }
        job.start()
        return job
    }

    private suspend fun fetch(id: Long): ThreadDetail {
        try {
            val detail = download(id)
            cache.putDetail(detail)
            _fetched.emit(detail)
            return detail
        } finally {
            // Runs on failure and cancellation too, so the next request starts a fresh fetch.
            running.update { it - id }
            _fetching.update { it - id }
        }
    }

    /** The thread changed. Returns whether a cached detail was marked stale. */
    fun changed(id: Long): Boolean {
        val had = cache.markDetailStale(id)
        val inFlight = running.value[id]
        if (inFlight != null) {
            // A fetch already in flight may carry data from before the change: mark it stale again
            // once that fetch has finished, and refetch then if the thread is open.
            inFlight.invokeOnCompletion {
                cache.markDetailStale(id)
                if (openId.value == id) request(id)
            }
        } else if (openId.value == id) {
            request(id)
        }
        return had
    }
}
