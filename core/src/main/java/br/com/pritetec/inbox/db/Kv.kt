/*
 * One kv row: a string value_ stored under a string key.
 */
package br.com.pritetec.inbox.db

public data class Kv(
    public val key: String,
    public val value_: String,
)
