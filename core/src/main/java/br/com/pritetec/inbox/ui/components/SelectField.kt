/*
 * Draws a tappable outlined box that shows a label and the current text, and drops a menu below it
 * when tapped. One remembered `open` flag drives the whole field. A click sets the flag.
 * Dismissing the menu, or calling the lambda handed to `menu`, clears it. The border width and
 * colour, the label and chevron tint, and the chevron rotation all read it. When disabled, the
 * click is blocked and every colour is faded through one alpha factor.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * This is a floor only; the box grows if the label and value need more height.
 */
private val MIN_HEIGHT = 56.dp
/**
 * This is multiplied into each colour's alpha when disabled; when enabled, alpha is 1f and colours
 * are unchanged.
 */
private const val DISABLED_ALPHA = 0.38f
private const val OPEN_ROTATION = 180f

/**
 * Campo de seleção (exposed dropdown) com a forma dos TextFields contornados.
 * A [menu] recebe o `dismiss` para fechar ao escolher uma opção. [current] é outro nome de [value]
 * e [options], de [menu]. */
@Composable
fun SelectField(
    label: String,
    value: String = "",
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
    current: String = value,
    options: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit = {},
    menu: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit = options,
) {
    // This shadows the `value` parameter. Since `current` defaults to `value`, passing either one
    // works, and `current` wins if both are given.
    val value = current
    // The flag lives in this call site only, so callers cannot open the field from outside.
    var open by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    // This colour is shared by the label and the chevron, so both switch together when the menu
    // opens.
    val accent = if (open) colors.primary else colors.onSurfaceVariant
    val alpha = if (enabled) 1f else DISABLED_ALPHA

    Box(modifier = modifier) {
        // With `enabled` false the click is ignored, so `open` can only become true while the
        // field is enabled.
        Surface(
            modifier =
                Modifier.fillMaxWidth()
                    .heightIn(min = MIN_HEIGHT)
                    .clickable(
                        enabled = enabled,
                        onClickLabel = label,
                        role = Role.DropdownList,
                    ) { open = true },
            shape = OutlinedTextFieldDefaults.shape,
            color = colors.surface,
            border =
                BorderStroke(
                    width = if (open) 2.dp else 1.dp,
                    color = (if (open) colors.primary else colors.outline).copy(alpha = alpha),
                ),
        ) {
            Row(
                modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the text all width left beside the chevron, so a long value
                // gets cut with an ellipsis instead of pushing the icon off.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.bodySmall,
                        color = accent.copy(alpha = alpha),
                    )
                    Text(
                        text = value,
                        style = MaterialTheme.typography.bodyLarge,
                        color = colors.onSurface.copy(alpha = alpha),
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The chevron turns from 0f to 180f as `open` flips.
                FaIcon(
                    FaGlyph.ChevronDown,
                    contentDescription = null,
                    modifier =
                        Modifier
                            .padding(start = 8.dp)
                            .rotate(if (open) OPEN_ROTATION else 0f),
                    tint = accent.copy(alpha = alpha),
                )
            }
        }
        // Both dismissal paths set `open` to false; `menu` must call its lambda after a choice, or
        // the menu stays open.
        AppMenu(expanded = open, onDismiss = { open = false }) {
            // If `menu` is not passed, `options` runs here; if neither is passed, the menu has no
            // items.
            menu { open = false }
        }
    }
}
