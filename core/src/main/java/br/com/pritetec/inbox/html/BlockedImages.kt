package br.com.pritetec.inbox.html

/**
 * How many of a conversation's remote images are still blocked, and which messages those images
 * belong to.
 */
data class BlockedImages(
    val count: Int,
    val messageIds: Set<Long>,
) {
    companion object {
        /** The remote images of [document] whose messages are not in [allowed]. */
        fun of(document: ConversationDocument, allowed: Set<Long>): BlockedImages {
            // For example, image counts {1: 3, 2: 2} with allowed {1} give a count of 2 and
            // message ids {2}.
            val blocked = document.remoteImages.filterKeys { it !in allowed }
            return BlockedImages(count = blocked.values.sum(), messageIds = blocked.keys)
        }
    }
}
