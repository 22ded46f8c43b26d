package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.Category
import br.com.pritetec.inbox.api.ThreadContact
import br.com.pritetec.inbox.ui.components.AdaptiveHeader
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.main.MainViewModel

// Category menu entries: clearing the category, then one entry per project category.
@Composable
private fun ColumnScope.categoryMenuItems(
    vm: MainViewModel, projectCats: List<Category>, catMenu: MutableState<Boolean>,
) {
    // Null clears the category; every entry also sets catMenu to false so the menu closes after a
    // choice.
    CompactMenuItem(ltext = { Text("(sem categoria)") }, onClick = {
        vm.setCategory(null); catMenu.value = false
    })
    projectCats.forEach { c ->
        CompactMenuItem(ltext = { Text(c.name) }, onClick = {
            vm.setCategory(c.id); catMenu.value = false
        })
    }
}

/**
 * Banner for a probable contact link. The name falls back to the email, then to "contato"; an
 * external id is appended, so externalId 42 gives "… (#42)". Only admins get the two actions;
 * others see the text alone.
 */
@Composable
private fun pendingContactBody(
    pending: ThreadContact,
    admin: Boolean,
    vm: MainViewModel,
    colors: ColorScheme,
) {
    AdaptiveHeader(
        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        0.dp,
        leading = { },
        ltext = {
            val who = pending.name ?: pending.email ?: "contato"
            val ref =
                pending.externalId?.let { " (#$it)" }.orEmpty()
            Text(
                "Vínculo provável com $who$ref", style = MaterialTheme.typography.bodyMedium
            )
        },
        actions = {
            if (admin) {
                // One call serves both buttons: "Confirmar" passes true, "Não é" passes false.
                TextButton(onClick = { vm.confirmContact(true) }) {
                    Text("Confirmar", color = colors.onTertiaryContainer)
                }
                TextButton(onClick = { vm.confirmContact(false) }) {
                    Text("Não é", color = colors.onTertiaryContainer)
                }
            }
        },
    )
}
