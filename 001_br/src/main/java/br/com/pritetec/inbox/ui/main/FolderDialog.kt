package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.Folder

/**
 * A folder operation shown in a dialog for the given [account].
 */
sealed interface FolderDialog {
    /**
     * Shared by every variant, so the owning account can be read without matching on the dialog
     * kind.
     */
    val account: Account

    data class Create(override val account: Account, val parent: Folder?) : FolderDialog

    data class Rename(
        override val account: Account,
        val folder: Folder,
        val main: Boolean = false,
    ) : FolderDialog

    data class Delete(override val account: Account, val folder: Folder) : FolderDialog

    data class Empty(override val account: Account, val folder: Folder) : FolderDialog
}
