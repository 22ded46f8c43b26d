/*
 * One cache_thread_detail row: a thread's JSON detail and when it was fetched.
 */
package br.com.pritetec.inbox.db

public data class Cache_thread_detail(
    public val thread_id: Long,
    public val json: String,
    public val fetched_at: Long,
)
