/*
 * One cache_thread row: a thread's JSON placed at a position under a view key.
 */
package br.com.pritetec.inbox.db

public data class Cache_thread(
    public val view_key: String,
    public val thread_id: Long,
    public val position: Long,
    public val json: String,
)
