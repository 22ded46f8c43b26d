/*
 * Pairs JSON text with a stale flag; as a data class it is compared by value.
 */
package br.com.pritetec.inbox.db

public data class DetailGet(
    public val json: String,
    public val stale: Boolean,
)
