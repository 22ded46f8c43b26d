/*
 * Renders a multi-selection dropdown whose closed value is a one-line summary string, and whose
 * popup holds bulk "all", "none" and "OK" buttons above one checkbox row per option. The field
 * holds no selection state of its own: each button or row click passes a whole new id set to
 * onChange, and the caller must feed it back in for the checkmarks and summary to change.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

private val MIN_ROW_WIDTH = 320.dp

/**
 * One-line summary of a multi-selection.
 *
 *  - marked none → "Nenhum marcado" (uses the noun's gender);
 *  - marked all → "Todos os N noun" (or "Todas as N noun");
 *  - otherwise → "marked de N: name, other, third".
 */
fun multiSelectSummary(
    options: List<MultiOption>,
    marked: Set<Long>,
    noun: MultiNoun,
): String {
    // Only option ids count, so marked ids with no matching option never appear. For example,
    // options 1, 2 and 3 named A, B and C with marked {1, 3, 9} give "2 de 3: A, C".
    val selected = options.filter { it.id in marked }
    val nounPlural = noun.plural
    val nounFem = noun.feminine
    return when {
        // An empty options list also lands here, because nothing can be selected.
        selected.isEmpty() -> if (nounFem) "Nenhuma marcada" else "Nenhum marcado"
        // All options are selected, so the ids are matched by count alone.
        selected.size == options.size -> {
            val prefix = if (nounFem) "Todas as" else "Todos os"
            "$prefix ${options.size} $nounPlural"
        }
        else -> "${selected.size} de ${options.size}: " +
            selected.joinToString(", ") { it.name }
    }
}

/**
 * Multi-selection dropdown built on [SelectField], with a checkbox per
 * option.  Toggling an option keeps the popup open. [selected] is another name for [marked].
 */
@Composable
fun MultiSelectField(
    label: String,
    options: List<MultiOption>,
    marked: Set<Long> = emptySet(),
    onChange: (Set<Long>) -> Unit,
    noun: MultiNoun,
    enabled: Boolean = true,
    selected: Set<Long> = marked,
) {
    // If the caller passes both sets, selected wins and marked is ignored. If only marked is
    // passed, the default for selected carries it through.
    val marked = selected
    SelectField(
        label = label,
        value = multiSelectSummary(options, marked, noun),
        enabled = enabled,
    ) { dismiss ->
        // Selecting all and clearing leave the popup open; "OK" closes it.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Replaces the set with exactly the option ids, so any marked ids that are not options
            // are dropped.
            TextButton(onClick = { onChange(options.map { it.id }.toSet()) }) {
                Text(noun.all)
            }
            TextButton(onClick = { onChange(emptySet()) }) { Text("Nenhuma") }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = dismiss) { Text("OK") }
        }
        HorizontalDivider()

        options.forEach { option ->
            val checked = option.id in marked
            MultiOptionRow(
                option = option,
                checked = checked,
                onToggle = {
                    onChange(
                        if (checked) marked - option.id else marked + option.id,
                    )
                },
            )
        }
    }
}

@Composable
private fun MultiOptionRow(option: MultiOption, checked: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier
            .widthIn(min = MIN_ROW_WIDTH)
            .toggleable(
                value = checked,
                role = Role.Checkbox,
                onValueChange = { onToggle() },
            )
            .padding(start = 4.dp, end = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange leaves the click to the row's toggleable, so the whole row is one
        // target and one semantic checkbox.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            modifier = Modifier.padding(12.dp),
        )
        Text(
            text = option.name,
            modifier = Modifier.weight(1f, fill = false),
            style = MaterialTheme.typography.bodyLarge,
        )
        option.note?.let { note ->
            Text(
                text = note,
                modifier = Modifier.padding(start = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
