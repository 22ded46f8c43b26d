/*
 * Holds one local file upload for an owner UUID, tracking chunked transfer progress, status and
 * retries.
 */
package br.com.pritetec.inbox.db

/**
 * upload_id is nullable, and received_bytes, size and chunk_size together describe transfer
 * progress.
 */
data class Local_uploads(
    val local_id: String,
    val owner_uuid: String,
    val local_path: String,
    val filename: String,
    val mime: String,
    val size: Long,
    val sha256: String,
    val upload_id: Long?,
    val chunk_size: Long,
    val received_bytes: Long,
    val status: String,
    val error: String?,
    val attempts: Long,
    val next_attempt_at: Long,
    val created_at: Long
)
