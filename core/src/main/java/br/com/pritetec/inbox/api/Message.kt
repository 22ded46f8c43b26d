package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Mensagem de e-mail com cabeçalhos, corpo e anexos. */
@Serializable
data class Message(
    val id: Long,
    val folderId: Long? = null,
    val direction: String = "in",
    val messageId: String? = null,
    val inReplyTo: String? = null,
    val references: List<String> = emptyList(),
    val from: Address? = null,
    val to: List<Address> = emptyList(),
    val cc: List<Address> = emptyList(),
    val replyTo: List<Address> = emptyList(),
    val bcc: List<Address> = emptyList(),
    val subject: String = "",
    val date: String = "",
    val flags: List<String> = emptyList(),
    val bodyText: String? = null,
    val bodyHtml: String? = null,
    val attachments: List<AttachmentInfo> = emptyList(),
    val unsubscribe: UnsubscribeLink? = null,
    val wesVerified: Boolean = false,
    val labelIds: List<Long> = emptyList(),
    val lang: String? = null,
)
