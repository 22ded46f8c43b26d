/*
 * Renders a sort-and-group dropdown behind an icon button and reports each choice as a complete
 * new ListOrder. OrderMenu derives the active sort and group choices from the incoming order,
 * builds the button label from them, and sends every menu click through one pick lambda.
 * SectionLabel styles the two section headings.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.ListOrder
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.IconAction

/** Test tag do botão de ordenação. */
const val LIST_ORDER_TAG = "list-order"

/**
 * Menu de ordenação e agrupamento. Só apresenta as opções e emite um [ListOrder] completo.
 */
@Composable
fun OrderMenu(order: ListOrder, byAccount: Boolean, onChange: (ListOrder) -> Unit) {
    // Open state is local to this composable and is reset to closed by every pick or dismiss.
    var open by remember { mutableStateOf(false) }
    val sort = SortChoice.of(order)
    val group = GroupChoice.of(order.group)
    // With a grouping active, the lowercased group label is appended after " · "; with
    // GroupChoice.None only the sort label shows.
    val label = sort.label + if (group == GroupChoice.None) "" else " · ${group.label.lowercase()}"
    // Keyed on order and onChange so the lambda is rebuilt when either changes; otherwise it would
    // compare against a stale order or call an old callback.
    val pick = remember(order, onChange) {
        { next: ListOrder ->
            open = false
            // Choosing the option that is already active only closes the menu and emits nothing.
            if (next != order) onChange(next)
        }
    }
    Box(modifier = Modifier.testTag(LIST_ORDER_TAG), contentAlignment = Alignment.TopStart) {
        // The button shows as selected only while a grouping is active.
        IconAction(sort.icon, "Ordem: $label", selected = group != GroupChoice.None) { open = true }
        AppMenu(expanded = open, onDismiss = { open = false }) {
            SectionLabel("Ordenar por")
            SortChoice.entries.forEach { choice ->
                CompactMenuItem(
                    text = { Text(choice.label) },
                    onClick = {
                        pick(order.copy(sortBy = choice.sortBy, descending = choice.descending))
                    },
                    leadingIcon = {
                        FaIcon(if (choice == sort) FaGlyph.Check else choice.icon, null)
                    },
                    selected = choice == sort
                )
            }
            HorizontalDivider()
            SectionLabel("Agrupar")
            // The Account option is hidden unless byAccount is true, so an order already grouped
            // by account then shows no check in this section.
            GroupChoice.entries.filter { byAccount || it != GroupChoice.Account }.forEach { choice ->
                CompactMenuItem(
                    text = { Text(choice.label) },
                    onClick = { pick(order.copy(group = choice.group)) },
                    leadingIcon = { FaIcon(if (choice == group) FaGlyph.Check else choice.icon, null) },
                    selected = choice == group
                )
            }
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 12.dp, top = 6.dp, end = 0.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
}
