/*
 * Serializable record of bytes received so far and a status that decodes as "pending" when absent.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class UploadProgress(
    val receivedBytes: Long,
    val status: String = "pending",
)
