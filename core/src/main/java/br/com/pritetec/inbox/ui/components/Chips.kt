/*
 * Small read-only marks: the text chip, the status chip with an explanation on hover, the delivery
 * chip of a sent message, the round icon and count badges, the number tile of the usage panes, and
 * the colours of the toggle chips (FilterChip) used as on/off choices.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.send.DeliveryBadge

/** Etiqueta pequena de texto; [outlined] a desenha só com a borda (ex.: algo ainda por confirmar). */
@Composable
fun Chip(text: String, modifier: Modifier = Modifier, outlined: Boolean = false) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier,
        shape = CircleShape,
        color = if (outlined) Color.Transparent else colors.secondaryContainer,
        contentColor = if (outlined) colors.onSurfaceVariant else colors.onSecondaryContainer,
        border = if (outlined) BorderStroke(1.dp, colors.outline) else null,
    ) {
        Text(
            text,
            Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Etiqueta de situação em destaque; passar o mouse mostra a explicação [tip]. */
@Composable
fun StatusChip(text: String, tip: String) {
    val colors = MaterialTheme.colorScheme
    Tip(tip) {
        Surface(shape = CircleShape, color = colors.tertiaryContainer, contentColor = colors.onTertiaryContainer) {
            Text(
                text,
                Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Pílula da entrega de um e-mail enviado ([DeliveryBadge.label]), na cor de erro quando a entrega
 * falhou; passar o mouse mostra o detalhe ([DeliveryBadge.tip]).
 */
@Composable
fun DeliveryChip(badge: DeliveryBadge, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    Box(modifier) {
        Tip(badge.tip) {
            Surface(
                shape = CircleShape,
                color = if (badge.isError) colors.errorContainer else colors.secondaryContainer,
                contentColor = if (badge.isError) colors.onErrorContainer else colors.onSecondaryContainer,
            ) {
                Text(
                    badge.label,
                    Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Ícone num disco na cor de destaque, ao lado de um título. */
@Composable
fun IconBadge(glyph: FaGlyph) {
    val colors = MaterialTheme.colorScheme
    Box(
        Modifier.background(colors.primaryContainer, CircleShape).padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        FaIcon(glyph, null, size = MaterialTheme.typography.titleMedium.fontSize, color = colors.onPrimaryContainer)
    }
}

/** Selo com uma contagem ([Counts.badge]); zero ou menos não mostra nada. */
@Composable
fun CountBadge(count: Int) {
    if (count <= 0) return
    val colors = MaterialTheme.colorScheme
    Tip(Counts.unreadTip(count)) {
        Surface(shape = CircleShape, color = colors.primary, contentColor = colors.onPrimary) {
            Text(
                Counts.badge(count),
                Modifier.padding(horizontal = 7.dp, vertical = 1.dp),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Quadro de um número em destaque ([value]) com o que ele conta ([label]) abaixo. */
@Composable
fun StatTile(value: String, label: String, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    Surface(modifier, shape = Sections.itemShape, color = colors.surfaceContainer) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(value, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = colors.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Cores de um chip de liga/desliga: ligado fica na cor de destaque. */
@Composable
fun toggleChipColors(): SelectableChipColors {
    val colors = MaterialTheme.colorScheme
    return FilterChipDefaults.filterChipColors(
        selectedContainerColor = colors.primaryContainer,
        selectedLabelColor = colors.onPrimaryContainer,
    )
}

/** Borda de um chip de liga/desliga: ligado, na cor de destaque; desligado, a discreta. */
@Composable
fun toggleChipBorder(on: Boolean): BorderStroke {
    val colors = MaterialTheme.colorScheme
    return BorderStroke(1.dp, if (on) colors.primary else colors.outlineVariant)
}
