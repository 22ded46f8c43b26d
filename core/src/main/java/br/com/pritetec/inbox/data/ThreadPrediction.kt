package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.ThreadAction
import br.com.pritetec.inbox.api.ThreadSummary
import kotlin.math.max

/**
 * What an action does to a thread, predicted locally before the server has said anything.
 */
object ThreadPrediction {

    /**
     * The thread as it would look once `action` has taken effect, or null when it is deleted.
     *
     * `folders` is the mailbox's own list of what's where, and `target` is what Move/Label/Category
     * needs naming: the folder to land in, the label to add/remove, or the category. Every other
     * action reads the answer off the system folders ([FolderIndex.special]) and the thread itself.
     */
    fun after(
        t: ThreadSummary,
        action: ThreadAction,
        folders: FolderIndex,
        target: Long? = null,
    ): ThreadSummary? = when (action) {
        // Clears the count entirely, however many messages were unread.
        ThreadAction.Read -> t.copy(unreadCount = 0)
        // Keeps a higher count: 3 stays 3, 0 becomes 1.
        ThreadAction.Unread -> t.copy(unreadCount = max(t.unreadCount, 1))
        ThreadAction.Archive -> t.copy(status = "archived")
        // A null target clears the category.
        ThreadAction.Category -> t.copy(categoryId = target)
        // Replaces every folder, sent included; with no trash folder known the thread is
        // unchanged.
        ThreadAction.Trash -> moveAll(t, folders.special(t.accountId, "trash"))
        // The received copies move into the junk folder.
        ThreadAction.Spam -> folders.special(t.accountId, "junk")
            ?.let { spam -> moveReceived(t, folders, spam) } ?: t
        // Only a thread in the junk folder moves back to the inbox.
        ThreadAction.NotSpam -> swap(t, folders.special(t.accountId, "junk"), folders.special(t.accountId, "inbox"))
        ThreadAction.Restore -> swap(t, folders.special(t.accountId, "trash"), folders.special(t.accountId, "inbox"))
        ThreadAction.Move -> target?.let { moveReceived(t, folders, it) } ?: t
        // Adding a label the thread already has leaves the list unchanged.
        ThreadAction.LabelAdd -> target?.let { t.copy(labelIds = (t.labelIds + it).distinct()) } ?: t
        ThreadAction.LabelRemove -> target?.let { t.copy(labelIds = t.labelIds.filterNot { id -> id == it }) } ?: t
        // The thread doesn't exist any more.
        ThreadAction.Delete -> null
    }

    /**
     * Null when the account has no such folder, and then nothing moves.
     */
    private fun moveAll(t: ThreadSummary, target: Long?): ThreadSummary =
        if (target == null) t else t.copy(folderIds = listOf(target))

    private fun moveReceived(t: ThreadSummary, folders: FolderIndex, target: Long): ThreadSummary {
        // Sent, drafts and trash folders stay; every other folder is replaced by the target.
        val stay = t.folderIds.filter { folders.use(it) in SELF_FILING }
        // With folderIds [3, 7], where 7 is sent, and target 12, the result is [7, 12].
        return t.copy(folderIds = (stay + target).distinct().sorted())
    }

    private fun swap(t: ThreadSummary, from: Long?, to: Long?): ThreadSummary =
        if (from != null && to != null && from in t.folderIds) {
            t.copy(folderIds = (t.folderIds - from + to).distinct().sorted())
        } else {
            t
        }

    /** Folder uses that a move leaves in place. */
    private val SELF_FILING = setOf("sent", "drafts", "trash")
}
