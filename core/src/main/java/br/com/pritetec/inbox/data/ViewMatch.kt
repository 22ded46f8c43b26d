package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.ThreadFilter
import br.com.pritetec.inbox.api.ThreadSummary

/**
 * Diz, sem o servidor, se uma thread pertence a uma lista ([ThreadFilter]).
 *
 * `null` = não dá para saber aqui (busca por texto ou por endereço: só o servidor decide; pastas de
 * contas ainda não carregadas).
 * Visões: `unified` = alguma pasta de entrada; `unanswered` = entrada e ainda aberta;
 * `assigned` = atribuída a [userId]; `all` = qualquer pasta fora da lixeira e do spam.
 * Uma thread arquivada sai das visões, mas continua nas pastas.
 */
object ViewMatch {
    fun fits(filter: ThreadFilter, t: ThreadSummary, folders: FolderIndex, userId: Long?): Boolean? {
        if (!filter.query.isNullOrBlank() || !filter.address.isNullOrBlank()) return null
        // Folders of accounts not loaded yet: the views can't be told apart.
        if (filter.folderId == null && t.folderIds.any { !folders.knows(it) }) return null
        val place = if (filter.folderId != null) filter.folderId in t.folderIds else inView(filter.view, t, folders, userId)
        return place &&
            (filter.accountId == null || t.accountId == filter.accountId) &&
            (filter.projectId == null || t.projectId == filter.projectId) &&
            (filter.categoryId == null || t.categoryId == filter.categoryId) &&
            (filter.labelId == null || filter.labelId in t.labelIds) &&
            (filter.status == null || t.status == filter.status) &&
            (!filter.unreadOnly || t.unreadCount > 0)
    }

    private fun inView(view: String, t: ThreadSummary, folders: FolderIndex, userId: Long?): Boolean {
        val inbox = t.folderIds.any { folders.use(it) == "inbox" }
        return when (view) {
            ThreadFilter.VIEW_ALL -> t.folderIds.any { folders.use(it) !in OUT_OF_ALL }
            "assigned" -> userId != null && t.assignedUserId == userId && t.status != ARCHIVED
            "unanswered" -> inbox && t.status == "open"
            else -> inbox && t.status != ARCHIVED
        }
    }

    private const val ARCHIVED = "archived"
    private val OUT_OF_ALL = setOf("trash", "junk")
}
