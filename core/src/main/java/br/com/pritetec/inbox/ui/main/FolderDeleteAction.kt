/*
 * Deletes the folder carried by a delete dialog through the API, then passes a Portuguese
 * confirmation message to after.
 */
package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.deleteFolder
import br.com.pritetec.inbox.app.AppController

suspend fun folderDeleteAction(
    app: AppController,
    dialog: FolderDialog?,
    after: suspend (String) -> Unit,
) {
    // The cast throws unless the dialog is a non-null Delete.
    val folder = (dialog as FolderDialog.Delete).folder
    app.api.deleteFolder(folder.id)
    after("Pasta “${folder.name}” excluída.")
}
