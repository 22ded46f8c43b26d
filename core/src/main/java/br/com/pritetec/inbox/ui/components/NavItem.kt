/*
 * Draws one selectable row of a master-detail list through SelectableItem: an optional icon, a
 * one-line title and an optional subtitle below it. Selection changes only the icon tint and the
 * title weight. When aliases are passed, glyph defaults to icon, so an explicit glyph wins, and
 * title wins over label.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Item de navegação da lista de um painel mestre-detalhe ([SelectableItem]): [icon], [title] e,
 * abaixo, [subtitle]. [label] é outro nome de [title] e [glyph], de [icon].
 */
@Composable
fun NavItem(
    title: String? = null,
    selected: Boolean,
    onClick: () -> Unit,
    icon: FaGlyph? = null,
    subtitle: String? = null,
    label: String? = null,
    glyph: FaGlyph? = icon,
) {
    SelectableItem(selected, onClick) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Selected rows tint the icon with the surrounding content color, and other rows use
            // the primary color.
            glyph?.let { FaIcon(it, null, color = if (selected) LocalContentColor.current else MaterialTheme.colorScheme.primary) }
            // The weight gives the text column the leftover width, so a long title ellipsizes
            // rather than widening the row.
            Column(Modifier.weight(1f)) {
                // With both title and label null, the line shows empty text.
                Text(
                    title ?: label.orEmpty(),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                subtitle?.let {
                    Text(it, style = MaterialTheme.typography.labelMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
