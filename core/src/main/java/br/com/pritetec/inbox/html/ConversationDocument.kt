package br.com.pritetec.inbox.html

/** The rendered conversation HTML plus remote-image and message facts for the surrounding UI. */
data class ConversationDocument(
    val html: String,
    val remoteImages: Map<Long, Int>,
    val imagesAllowed: Boolean,
    val messageIds: List<Long>,
)
