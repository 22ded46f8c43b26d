/*
 * Empties a folder on the server, refreshes the accounts, reports how many messages were
 * permanently deleted, then calls onClose.
 */
package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.Folder
import br.com.pritetec.inbox.api.emptyFolder
import br.com.pritetec.inbox.app.AppController

suspend fun emptyFolderAction(
    app: AppController,
    folder: Folder,
    onClose: () -> Unit,
) {
    val res = app.api.emptyFolder(folder.id)
    app.inbox.refreshAccounts()
    val total = res.messages
    // One message gives "excluída"; any other count, including 0, gives "excluídas".
    val s = if (total == 1) "" else "s"
    app.notify(
        "“${folder.name}” esvaziada: ${messagesText(total)} excluída$s de vez.",
    )
    // onClose runs only if emptyFolder and refreshAccounts return without throwing.
    onClose()
}
