package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Metadados de um anexo. */
@Serializable
data class AttachmentInfo(
    val id: Long,
    val filename: String,
    val mime: String = "application/octet-stream",
    val size: Long = 0,
    val inline: Boolean = false,
    val contentId: String? = null,
)
