package br.com.pritetec.inbox.ui.composer

import br.com.pritetec.inbox.api.Account

/**
 * Which account a new message sends from: an [explicit] account wins; then the account with
 * [openThreadAccountId]; then the account with [folderAccountId]; otherwise `null`.
 */
object NewMessageAccount {
    fun pick(
        accounts: List<Account>,
        explicit: Account?,
        openThreadAccountId: Long?,
        folderAccountId: Long?,
    ): Account? {
        if (explicit != null) return explicit
        // An id matching no account falls through to the next, so a stale thread id still yields
        // the folder's account.
        return listOfNotNull(openThreadAccountId, folderAccountId)
            .firstNotNullOfOrNull { id -> accounts.firstOrNull { it.id == id } }
    }
}
