/*
 * Holds one queued outgoing message for an account: its JSON payload, local and server status, and
 * delivery outcome.
 */
package br.com.pritetec.inbox.db

/**
 * Retries are tracked through attempts and next_attempt_at, while thread_id, error and
 * sent_message_id may be null.
 */
data class Local_outbox(
    val client_uuid: String,
    val account_id: Long,
    val thread_id: Long?,
    val payload_json: String,
    val status: String,
    val server_status: String?,
    val error: String?,
    val attempts: Long,
    val next_attempt_at: Long,
    val created_at: Long,
    val updated_at: Long,
    val sent_message_id: String?,
    val delivery_status: String?,
    val delivery_detail: String?
)
