package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import br.com.pritetec.inbox.data.ListSort
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import kotlinx.serialization.json.JsonPrimitive

/**
 * Menu de ordenação das listas de mensagens. O critério fica gravado como preferência.
 *
 * A opção em uso aparece marcada no menu, e o botão descreve o critério atual.
 */

const val ADMIN_LIST_SORT = "admin_list_sort"

/** Critério de ordenação da lista, lido como estado observável. */
@Composable
fun rememberListSort(vm: AdminViewModel): ListSort {
    // Collecting the preference flow recomposes on every change, so the button label and the
    // checked option follow the stored criterion.
    val prefs by vm.app.prefs.prefs.collectAsState()
    // The value is null when the key is absent or holds a non-primitive JSON value, and
    // ListSort.of receives that null as it is.
    val value = (prefs[ADMIN_LIST_SORT] as? JsonPrimitive)?.content
    return ListSort.of(value)
}

/** Ícone com menu de critérios de ordenação. */
@Composable
fun SortMenuButton(vm: AdminViewModel) {
    val current = rememberListSort(vm)
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { open = true }) {
            FaIcon(FaGlyph.ArrowDownWideShort, "Ordenar: ${current.label}")
        }
        AppMenu(expanded = open, onDismiss = { open = false }) {
            ListSort.entries.forEach { option ->
                CompactMenuItem(
                    text = { Text(option.label) },
                    onClick = {
                        vm.app.prefs.setString(ADMIN_LIST_SORT, option.key)
                        open = false
                    },
                    trailingIcon = { if (option == current) FaIcon(FaGlyph.Check, "Escolhida") },
                )
            }
        }
    }
}
