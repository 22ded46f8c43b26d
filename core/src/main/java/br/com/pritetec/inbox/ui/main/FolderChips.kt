package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.Folder
import br.com.pritetec.inbox.ui.components.FaIcon

/** Pastas especiais que aparecem como chips abaixo da árvore, nesta ordem. */
val CHIP_USES = listOf("drafts", "junk", "trash")

/** As pastas de chip na ordem de [CHIP_USES]. */
fun sortChips(chips: List<Folder>): List<Folder> = chips.sortedBy { CHIP_USES.indexOf(it.specialUse) }

/** Tag de teste do chip de uma pasta. */
fun folderChipTag(folderId: Long): String = "folder-chip-$folderId"

/** Chips das pastas especiais de uma conta (Rascunhos, Spam, Lixeira), com o menu da pasta no
 *  clique direito. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FolderChips(
    tree: FolderTree,
    acc: Account,
    folders: List<Folder>,
    openDialog: (FolderDialog) -> Unit,
    modifier: Modifier = Modifier,
) {
    var menu by remember { mutableStateOf<FolderMenuAt?>(null) }
    val selected = (tree.selection as? Selection.Folder)?.folderId
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (f in sortChips(folders)) {
            Box(Modifier.onSecondaryPressAt { menu = FolderMenuAt(acc, f, it) }) {
                FilterChip(
                    selected = f.id == selected,
                    onClick = { tree.vm.select(folderSelection(acc, f)) },
                    label = {
                        Text(
                            if (f.unread > 0) "${f.name} · ${f.unread}" else f.name,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    },
                    leadingIcon = { FaIcon(folderIcon(f.specialUse), null) },
                    modifier = Modifier.navRing(tree.cursor.at("c${f.id}")).testTag(folderChipTag(f.id)),
                )
                // Como nas linhas da árvore, o menu fica dentro do chip da pasta que ele nomeia.
                if (menu?.folder?.id == f.id)
                    FolderContextMenu(tree.vm, menu!!, { menu = null }, openDialog)
            }
        }
    }
}
