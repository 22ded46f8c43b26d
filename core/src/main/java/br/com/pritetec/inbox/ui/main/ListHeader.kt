/*
 * Draws the header row above the conversation list from the view model and the current ListState.
 * It first derives a three-way select-all state by matching the visible item ids against the
 * picked ids. It then lays out, in order: a folder-drawer button on phones only, the select-all
 * box, the title with an optional subtitle, the unread-only toggle and the order menu. Every
 * action goes back to vm.screen or vm.lists.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.withShortcut
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.IconAction

/** Tag de teste do cabeçalho da lista. */
const val LIST_HEADER_TAG = "list-header"

/**
 * Cabeçalho da lista de conversas: marcar todas as visíveis, o nome do lugar (com a conta, na
 * pasta), só não lidas e a ordem. No celular, abre também a gaveta de pastas.
 */
@Composable
fun ListHeader(vm: MainViewModel, st: ListState) {
    val phone by vm.screen.phone.collectAsState()
    // Remembered per view model, so AllSelectBox gets the same toggle object across
    // recompositions.
    val toggleAll = remember(vm) { ToggleAllVisibleRef(vm.lists) }
    val visible = st.items.map { it.id }
    // Only visible ids are counted, so picked ids that are not in st.items have no effect. For
    // example, 3 visible with 2 picked gives Indeterminate.
    val picked = visible.count { it in st.picked.ids }
    val all = when {
        // This case is checked first, so an empty list (0 picked, size 0) shows Off rather than
        // On.
        picked == 0 -> ToggleableState.Off
        picked == visible.size -> ToggleableState.On
        else -> ToggleableState.Indeterminate
    }
    Row(
        Modifier.fillMaxWidth().testTag(LIST_HEADER_TAG).padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (phone) {
            IconAction(FaGlyph.Folder, withShortcut("Pastas", ShortcutAction.FocusFolders)) {
                vm.screen.setFoldersOpen(true)
            }
        }
        // The box is disabled when the list shows nothing.
        AllSelectBox(all, enabled = visible.isNotEmpty(), onToggle = toggleAll)
        Column(Modifier.weight(1f)) {
            Text(
                st.selection.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // An active search takes the subtitle over the folder owner. A blank query or owner,
            // or a non-folder selection, leaves no subtitle line.
            val sub = st.query.takeIf { it.isNotBlank() }?.let { "Busca: $it" }
                ?: (st.selection as? Selection.Folder)?.owner?.takeIf { it.isNotBlank() }
            sub?.let {
                Text(
                    it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        IconAction(FaGlyph.Envelope, "Só não lidas", selected = st.unreadOnly) {
            // Flips the flag as read from st, not from the view model.
            vm.lists.setUnreadOnly(!st.unreadOnly)
        }
        // Any selection other than a folder gets byAccount = true.
        OrderMenu(st.order, byAccount = st.selection !is Selection.Folder, onChange = vm.lists::setOrder)
    }
}
