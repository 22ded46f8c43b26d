/*
 * One cache_thread_stale row, which holds only a thread id.
 */
package br.com.pritetec.inbox.db

public data class Cache_thread_stale(
    public val thread_id: Long,
)
