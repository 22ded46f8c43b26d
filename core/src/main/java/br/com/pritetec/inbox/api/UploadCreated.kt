/*
 * Serializable upload record whose fields, when absent from decoded input, take the defaults
 * below.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class UploadCreated(
    val uploadId: Long,
    val chunkSize: Long = 4L * 1_048_576L,
    val receivedBytes: Long = 0L,
    val status: String = "pending",
)
