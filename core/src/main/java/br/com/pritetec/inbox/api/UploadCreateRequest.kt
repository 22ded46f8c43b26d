/*
 * Serializable description of a file to upload: name, MIME type, byte size and SHA-256 digest.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class UploadCreateRequest(
    val filename: String,
    val mime: String,
    val size: Long,
    val sha256: String,
)
