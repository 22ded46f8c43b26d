/*
 * Shows a permission editor in which a dropdown applies a whole preset and an optional checkbox
 * list toggles single permissions. Both report changes through onChange. The limit caps what is
 * offered: presets holding any permission outside it are hidden, and boxes outside it get allowed
 * = false. The open flag is local remembered state, seeded from value.custom only on first
 * composition.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.data.Perm
import br.com.pritetec.inbox.ui.components.CheckRow
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.SelectField

/**
 * Editor de permissões: um seletor compacto de modelo que, ao escolher um
 * modelo, aplica o preset correspondente, e uma caixa de checkboxes que pode
 * ser aberta para ajuste fino. [limit] é o teto: nada fora dele pode ser
 * concedido.
 */
@Composable
fun PermissionEditor(
    value: MemberPerms,
    limit: Set<String>?,
    modifier: Modifier = Modifier,
    onChange: (MemberPerms) -> Unit,
) {
    // A caixa de checkboxes começa aberta só quando as permissões são personalizadas.
    var open by remember { mutableStateOf(value.custom) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Choosing a preset calls onChange with MemberPerms.preset(model) and then closes the
        // menu. The custom entry only opens the boxes and does not call onChange.
        SelectField(
            label = "Modelo de permissões",
            value = value.label,
            options = { close ->
                Perm.PRESET_LABELS.forEach { (model, label) ->
                    val fits = limit == null || (Perm.PRESETS[model] ?: emptyList()).all { limit.contains(it) }
                    // With limit {"a","b"}, a preset ["a","c"] fails all() and is left out. A
                    // model with no PRESETS entry maps to an empty list, so all() is true and it
                    // is shown. A null limit shows every preset.
                    if (fits) {
                        CompactMenuItem(
                            text = { Text(label) },
                            onClick = { onChange(MemberPerms.preset(model)); close() },
                        )
                    }
                }
                CompactMenuItem(
                    text = { Text(MemberPerms.CUSTOM_LABEL, fontWeight = FontWeight.SemiBold) },
                    onClick = { open = true; close() },
                )
            },
        )
        // The remember has no key, so a later change to value.custom does not reopen or close the
        // boxes; only this button or the custom entry does.
        TextButton(onClick = { open = !open }) {
            Text(if (open) "Ocultar as permissões" else "Ver e mudar as permissões")
        }
        if (open) PermissionBoxes(value, limit, onChange)
    }
}

@Composable
private fun PermissionBoxes(
    value: MemberPerms,
    limit: Set<String>?,
    onChange: (MemberPerms) -> Unit,
) {
    // Each group heading is drawn before its own items, in the order of Perm.GROUPS.
    Perm.GROUPS.forEach { (group, items) ->
        Text(group, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 6.dp))
        items.forEach { (perm, label) ->
            val allowed = limit == null || limit.contains(perm)
            // The checked state comes from value.perms, so a held permission outside limit still
            // shows as checked. The new checked state is passed to value.toggle.
            CheckRow(label, value.perms.contains(perm), { onChange(value.toggle(perm, it)) }, allowed)
        }
    }
}
