/*
 * Shows a dialog for searching canned replies and the list that displays them. The dialog keeps
 * the typed query in local state, gets matching templates from vm.templates.list whenever the
 * query changes, and hands them to TemplateList with a map from category id to category name.
 * Picking a reply, either by clicking it or by pressing Enter in the field, calls
 * vm.insertTemplate, and closing goes through vm.openTemplateSearch(false). The search field asks
 * for focus once, when the dialog enters composition.
 */
package br.com.pritetec.inbox.ui.composer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.Template
import br.com.pritetec.inbox.editor.TemplateBody
import br.com.pritetec.inbox.ui.components.Chip
import br.com.pritetec.inbox.ui.components.Gap
import br.com.pritetec.inbox.ui.components.OpenModals
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.components.appDialogProperties

/**
 * Busca de respostas prontas em diálogo. Enter insere o primeiro resultado, Esc fecha.
 */
@Composable
internal fun TemplateSearchDialog(vm: ComposerViewModel) {
    var query by remember { mutableStateOf("") }
    // Keyed on query, so the template search reruns only when the text changes, not on every
    // recomposition.
    val results = remember(query) { vm.templates.list(query) }
    val requester = remember { FocusRequester() }
    // With the Unit key this runs once per appearance of the dialog; requestFocus can throw if the
    // requester is not yet attached to a node, and runCatching keeps that from crashing the
    // dialog.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    OpenModals.Track()

    AlertDialog(
        onDismissRequest = { vm.openTemplateSearch(false) },
        title = { Text("Respostas", fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.widthIn(max = 520.dp).fillMaxWidth()) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    placeholder = { Text("Buscar resposta… (Enter insere o primeiro resultado)") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(requester)
                        .onPreviewKeyEvent { e ->
                            if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Only KeyDown is handled, so one key press acts once rather than
                            // again on release. Returning true consumes the event before the text
                            // field sees it.
                            when (e.key) {
                                // With no results Enter inserts nothing but is still consumed.
                                Key.Enter -> { results.firstOrNull()?.let { vm.insertTemplate(it) }; true }
                                Key.Escape -> { vm.openTemplateSearch(false); true }
                                else -> false
                            }
                        },
                )
                Gap()
                // The id-to-name map is rebuilt from the current categories on each recomposition;
                // if two categories share an id, associate keeps the last name.
                TemplateList(
                    results,
                    vm.app.inbox.categories.value.associate { it.id to it.name },
                    onPick = { vm.insertTemplate(it) },
                )
            }
        },
        confirmButton = { TextButton(onClick = { vm.openTemplateSearch(false) }) { Text("Fechar") } },
        properties = appDialogProperties(),
    )
}

/** Lista das respostas prontas. Um clique chama [onPick] com a resposta escolhida. */
@Composable
internal fun TemplateList(
    items: List<Template>,
    categoryNames: Map<Long, String>,
    modifier: Modifier = Modifier.heightIn(max = 420.dp),
    onPick: (Template) -> Unit,
) {
    // An empty list shows a message and returns early, so no LazyColumn is composed.
    if (items.isEmpty()) {
        Text("Nenhuma resposta pronta encontrada.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        return
    }
    LazyColumn(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Keying by id keeps each row's state tied to its template while filtering reorders the
        // list. Ids must be unique, because LazyColumn throws on duplicate keys.
        items(items, key = { it.id }) { t ->
            val category = t.categoryId?.let { categoryNames[it] }
            // Clip comes before background and clickable, so both the fill and the ripple follow
            // the item shape. Padding comes last, so the padded area is clickable too.
            Column(
                Modifier.fillMaxWidth()
                    .clip(Sections.itemShape)
                    .background(MaterialTheme.colorScheme.surface)
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f), Sections.itemShape)
                    .clickable { onPick(t) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the title all width left over after the chip, pushing the
                    // chip to the row's end.
                    Text(t.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                    // A chip appears only when categoryId is set and found in the map; an unknown
                    // id gives null and no chip.
                    if (category != null) Chip(category)
                }
                // The plain-text body is cut to 160 characters first, then to two lines with an
                // ellipsis. For example, a 300-character body becomes its first 160 characters,
                // further trimmed if those need more than two lines.
                Text(
                    TemplateBody.plainText(t).take(160),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
