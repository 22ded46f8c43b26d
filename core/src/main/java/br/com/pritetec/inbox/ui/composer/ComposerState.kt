package br.com.pritetec.inbox.ui.composer

/**
 * Estado da tela do compositor.
 */
data class ComposerState(
    val clientUuid: String,
    val mode: ComposeMode,
    val threadId: Long?,
    val replyToMessageId: Long?,
    val accountId: Long?,
    val to: String = "",
    val cc: String = "",
    val bcc: String = "",
    val showCc: Boolean = false,
    val subject: String = "",
    val documentHtml: String = "",
    val documentText: String = "",
    val quotedMessageId: Long? = null,
    val reduceImages: Boolean = true,
    val errorMessage: String? = null,
    val templateSearchOpen: Boolean = false,
    val aiBusy: Boolean = false,
)
