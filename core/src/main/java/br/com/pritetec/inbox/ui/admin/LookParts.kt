/*
 * Compose pickers for a project's avatar look: IconGrid previews every icon option as a glyph
 * avatar with its label, and ColorSwatches offers an automatic color plus the fixed palette.
 * Neither keeps state; the caller passes the current look or selected hex, receives choices
 * through onPick and recomposes with the new value, which moves the highlight.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.AvatarLook
import br.com.pritetec.inbox.api.IconSource
import br.com.pritetec.inbox.ui.components.Avatar
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.ProjectIconOption
import br.com.pritetec.inbox.ui.components.ProjectPalette
import br.com.pritetec.inbox.ui.components.Tip

/** Tag de teste estável de um item da grade. */
fun projectIconTag(name: String) = "project-icon-$name"

// Escala dos ícones da grade. Só afeta este seletor.
private const val GRID_SCALE = 2.1f

/** Grade de ícones com nome embaixo, na paleta do projeto. */
@Composable
fun IconGrid(options: List<ProjectIconOption>, look: AvatarLook, onPick: (ProjectIconOption) -> Unit) {
    val colors = MaterialTheme.colorScheme
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A cell counts as selected only when the look uses the Glyph source and its icon equals
        // this option's name, so a look with another source highlights no cell.
        options.forEach { option ->
            val selected = look.source == IconSource.Glyph && look.icon == option.name
            // Background comes before clickable and padding, so the highlight and the touch area
            // both cover the whole 92dp cell, including the 6dp inset.
            Column(
                modifier = Modifier
                    .width(92.dp) // célula larga: o nome (até 2 linhas) cabe embaixo do ícone
                    .testTag(projectIconTag(option.name))
                    .background(
                        if (selected) colors.primaryContainer else Color.Transparent,
                        MaterialTheme.shapes.small,
                    )
                    .clickable { onPick(option) }
                    .padding(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Each preview copies the current look but forces this icon and the Glyph source,
                // so cells keep the look's other settings while showing their own glyph.
                Avatar(look.copy(icon = option.name, source = IconSource.Glyph), scale = GRID_SCALE, contentDescription = option.label)
                Text(
                    option.label,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (selected) colors.onPrimaryContainer else colors.onSurface,
                    textAlign = TextAlign.Center,
                    maxLines = 2, // o rótulo quebra em até 2 linhas antes de truncar
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Paleta de cores com anel de seleção; "automática" usa a cor derivada do seed. */
@Composable
fun ColorSwatches(seed: String, selected: String?, onPick: (String?) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The automatic swatch reports null upward and is selected only when selected is null; its
        // preview color comes from ProjectPalette.forSlug(seed), so it follows the seed.
        Swatch(
            label = "Automática", color = ProjectPalette.forSlug(seed).color,
            selected = selected == null, auto = true, onClick = { onPick(null) },
        )
        // Matching ignores case, so "#AABBCC" and "#aabbcc" mark the same swatch; a hex outside
        // the palette leaves every swatch unmarked.
        ProjectPalette.colors.forEach { c ->
            Swatch(c.label, c.color, selected.equals(c.hex, ignoreCase = true)) { onPick(c.hex) }
        }
    }
}

@Composable
private fun Swatch(label: String, color: Color, selected: Boolean, auto: Boolean = false, onClick: () -> Unit) {
    // A transparent ring keeps the same size when unselected, so swatches do not shift as the
    // selection changes.
    val ring = if (selected) MaterialTheme.colorScheme.onSurface else Color.Transparent
    Tip(label) {
        // The 3dp border draws the ring on the outer circle, and the 4dp padding leaves a gap
        // before the clipped fill, so the ring sits outside the color and clicks land only on the
        // inner circle.
        Box(
            modifier = Modifier
                .size(36.dp)
                .border(3.dp, ring, CircleShape)
                .padding(4.dp)
                .clip(CircleShape)
                .background(color)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The check wins over the "A", so a selected automatic swatch shows only the check,
            // and an unselected palette swatch shows nothing.
            when {
                selected -> FaIcon(FaGlyph.Check, contentDescription = label, tint = Color.White)
                auto -> Text("A", color = Color.White, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
