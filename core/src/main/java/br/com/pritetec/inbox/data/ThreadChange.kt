package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.ThreadSummary

/**
 * A change to one thread: its updated summary, or its removal.
 */
sealed interface ThreadChange {
    /**
     * Both variants expose the thread id, so changes can be keyed by id without checking which
     * kind each one is.
     */
    val id: Long

    data class Updated(val thread: ThreadSummary) : ThreadChange {
        override val id: Long get() = thread.id
    }

    data class Removed(override val id: Long) : ThreadChange
}
