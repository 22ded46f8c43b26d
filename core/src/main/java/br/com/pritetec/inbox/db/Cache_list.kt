/*
 * One cache_list row: JSON text tagged by kind, with its update time.
 */
package br.com.pritetec.inbox.db

public data class Cache_list(
    public val kind: String,
    public val json: String,
    public val updated_at: Long,
)
