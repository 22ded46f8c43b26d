/*
 * Holds one audited sent reply, serialized with kotlinx.serialization, tying user and project
 * references to recipients, subject and body.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Input may omit defaulted fields, which then take these defaults; id, user, accountEmail and
 * project are required.
 */
@Serializable
data class AuditReply(
    val id: Long,
    val user: AuditRef,
    val accountEmail: String,
    val project: AuditRef,
    val threadId: Long? = null,
    val status: String = "sent",
    val deliveryStatus: String? = null,
    val sentAt: String? = null,
    val to: List<String> = emptyList(),
    val subject: String = "",
    val preview: String = "",
    val html: String? = null,
    val text: String? = null,
)
