package br.com.pritetec.inbox.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Latest-wins sequencing for async reads that paint the UI.
 *
 * Several launches can be in flight at once and settle in any order. Whichever lands last writes the
 * state, so without a ticket the earliest launch to *start* can paint last and leave the screen showing
 * data older than its own controls.
 *
 * [ticket] stamps a read when it starts; [commit] applies the write only if no newer read has, both
 * under the same mutex so the ordering holds across threads.
 */
class LatestWins {
    private val mutex = Mutex()

    /**
     * Tickets start at 1. Applied is the highest ticket committed or superseded and never exceeds
     * started.
     */
    private var started = 0L
    private var applied = 0L

    /** Stamp a read as started. Call before launching it. */
    suspend fun ticket(): Long = mutex.withLock { ++started }

    /**
     * Invalidate every read stamped so far, *without* holding the lock, so it can be called from
     * non-suspending code.
     *
     * It only moves `applied` forward, and only in the direction that discards work — so it cannot undo a
     * [commit] already in flight, only stop ones not yet begun and any that would land after it.
     */
    fun supersede() {
        applied = maxOf(applied, started)
    }

    /**
     * Apply [apply] unless a newer read ([ticket]) has already, or a [supersede] barred this one.
     *
     * Returns whether it applied, for callers that follow a successful write with a read.
     */
    suspend fun commit(ticket: Long, apply: () -> Unit): Boolean = mutex.withLock {
        // With tickets 1 and 2 in flight, if 2 commits first then applied becomes 2, and 1 is
        // dropped here.
        if (ticket <= applied) return false
        applied = ticket
        // This runs under the mutex, so the writes of two commits never interleave.
        apply()
        true
    }
}
