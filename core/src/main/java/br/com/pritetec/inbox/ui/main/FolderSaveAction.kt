/*
 * Saves a folder dialog: it creates a folder or renames one through the API, records whether its
 * id belongs in the extra folder set, then hands a Portuguese status message to after.
 */
package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.FolderInput
import br.com.pritetec.inbox.api.createFolder
import br.com.pritetec.inbox.api.updateFolder
import br.com.pritetec.inbox.app.AppController

suspend fun folderSaveAction(
    app: AppController,
    dialog: FolderDialog?,
    name: String,
    main: Boolean,
    vm: MainViewModel,
    after: suspend (String) -> Unit,
) {
    // A null dialog or any other dialog kind does nothing, and after is not called.
    when (dialog) {
        is FolderDialog.Create -> {
            val created =
                app.api.createFolder(dialog.account.id, FolderInput(name, dialog.parent?.id))
            if (main) FolderModes.setExtra(vm.prefs, created.id, true)
            after("Pasta “$name” criada${if (main) " como principal" else ""}.")
        }

        is FolderDialog.Rename -> {
            // The API call is skipped when the name is unchanged, but the main choice is still
            // saved below.
            if (name != dialog.folder.name)
                app.api.updateFolder(
                    dialog.folder.id,
                    FolderInput(name, dialog.folder.parentId),
                )
            FolderModes.setExtra(vm.prefs, dialog.folder.id, main)
            after(
                if (name != dialog.folder.name) "Pasta renomeada para “$name”."
                else "Pasta “$name” salva.",
            )
        }

        else -> {}
    }
}
