/*
 * Serializable request for an outgoing message: sending account, optional replied-to message,
 * recipient lists, subject, HTML and text bodies, and upload ids.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Only clientUuid and accountId are required; any missing field decodes to an empty list, an empty
 * string or null.
 */
@Serializable
data class OutboxRequest(
    val clientUuid: String,
    val accountId: Long,
    val replyToMessageId: Long? = null,
    val to: List<Address> = emptyList(),
    val cc: List<Address> = emptyList(),
    val bcc: List<Address> = emptyList(),
    val subject: String = "",
    val html: String = "",
    val text: String = "",
    val uploadIds: List<Long> = emptyList(),
)
