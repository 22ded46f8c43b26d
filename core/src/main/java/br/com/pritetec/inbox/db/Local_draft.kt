/*
 * One local_draft row: draft payload JSON under a client UUID, with optional account and thread
 * ids and a synced number.
 */
package br.com.pritetec.inbox.db

public data class Local_draft(
    public val client_uuid: String,
    public val account_id: Long?,
    public val thread_id: Long?,
    public val payload_json: String,
    public val updated_at: Long,
    public val synced: Long,
)
