/*
 * Groups an account, a folder and a Compose Offset position into one value.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.ui.geometry.Offset
import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.Folder

class FolderMenuAt(
    val acc: Account,
    val folder: Folder,
    val at: Offset,
)
