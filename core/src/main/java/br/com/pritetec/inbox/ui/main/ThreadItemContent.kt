package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.Category
import br.com.pritetec.inbox.api.MailLabel
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.app.TypingInfo
import br.com.pritetec.inbox.send.DeliveryBadge

/**
 * Body of the thread-list `items(...)` lambda: one thread row with its card, its
 * context menu (when opened on this thread) and a divider below it.
 */
@Composable
internal fun ThreadListItem(
    t: ThreadSummary,
    vm: MainViewModel,
    delivery: Map<Long, DeliveryBadge>,
    categories: List<Category>,
    typing: Map<Long, TypingInfo>,
    allLabels: List<MailLabel>,
    list: ListState,
    reader: ReaderState,
    menuState: MutableState<MenuAt?>,
) {
    // A category id with no matching category gives a null name, and label ids with no matching
    // label are dropped.
    val labels = CardLabels(
        categories.firstOrNull { it.id == t.categoryId }?.name,
        typing[t.id]?.user?.name,
        vm.platform.formatDateTime(t.lastMessageAt, true),
        delivery[t.id],
        t.labelIds.mapNotNull { id -> allLabels.firstOrNull { it.id == id } },
    )
    val look = cardLook(t.id, list.picked, reader.threadId)

    // Keyed on the thread so a reused row opens the menu for its current thread, at the press
    // position.
    Box(Modifier.onSecondaryPressAt(remember(t) { { at -> menuState.value = MenuAt(t.id, at) } })) {
        ThreadCard(
            t,
            look,
            labels,
            remember(vm, t) { { click -> vm.clickThread(t.id, click) } },
        )
        // Only the row whose thread the menu was opened on shows it.
        val menuHere = menuState.value?.takeIf { it.threadId == t.id }
        if (menuHere != null) {
            // A picked row acts on the whole selection, otherwise on this thread only.
            val itemIds = if (list.picked.ids.contains(t.id)) vm.targetIds() else listOf(t.id)
            // Zero-size anchor at the press position for the popup.
            val menuOffset = remember(menuHere) { MenuOffset(menuHere) }
            // The offset lambda is read at placement, and it is rebuilt only when the menu is
            // reopened at a new press.
            Box(Modifier.offset(menuOffset).size(0.dp)) {
                ThreadContextMenu(
                    vm,
                    itemIds,
                    true,
                    remember { { menuState.value = null } },
                )
            }
        }
    }
    // Every row gets a divider, the last one included.
    HorizontalDivider(
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}
