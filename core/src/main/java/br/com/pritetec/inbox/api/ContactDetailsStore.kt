package br.com.pritetec.inbox.api

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Clock

/**
 * Thread-safe cache of the lazily fetched per-thread [ContactDetails]
 * with a short TTL.
 */
class ContactDetailsStore(
    private val api: ApiClient,
    private val ttlMs: Long = 120_000,
) {
    private val lock = Mutex()
    private val cache = mutableMapOf<Long, Pair<Long, ContactDetails>>()

    /** Synchronous cache read — no network; null on a cold thread. */
    fun peek(threadId: Long): ContactDetails? = cache[threadId]?.second

    suspend fun put(threadId: Long, details: ContactDetails) = lock.withLock {
        cache[threadId] = Clock.System.now().toEpochMilliseconds() to details
    }

    suspend fun get(threadId: Long, force: Boolean = false): ContactDetails = lock.withLock {
        val now = Clock.System.now().toEpochMilliseconds()
        cache[threadId]?.let { (at, details) ->
            if (!force && now - at < ttlMs) return@withLock details
        }
        // Fetching under the lock serializes all callers, so a caller waiting on the same thread
        // then finds this entry.
        val fresh = api.contactDetails(threadId, refresh = force)
        // Stamped with the time taken before the fetch, so the TTL counts from when the request
        // began.
        cache[threadId] = now to fresh
        fresh
    }
}
