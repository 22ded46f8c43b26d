/*
 * Shows a searchable list of AI-generated reply drafts held in the app's aiResults store, and adds
 * an extension that starts an admin template from a draft's HTML. The screen collects the store's
 * entries as Compose state, rebuilds the full draft list whenever that state changes, and narrows
 * it with a local query string. Each match becomes a collapsible card. Its actions remove the
 * entry from the store, open the template builder, or open the source thread and close this tool.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import br.com.pritetec.inbox.ui.admin.AdminTarget
import br.com.pritetec.inbox.ui.admin.TemplateDraft
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.ToolScreen

/**
 * Ferramenta que lista as respostas que a IA gerou e que ainda estão
 * guardadas neste aparelho, com busca por [AiRepliesFilter.filter].
 */
@Composable
fun AiRepliesScreen(vm: MainViewModel) {
    val store = vm.app.aiResults
    val entries by store.entries.collectAsState()
    // Keyed on entries, so allDrafts runs again only when the store emits a new value. Typing in
    // the search box changes only query, which refilters the cached list at the next line without
    // reading the store again.
    val all = remember(entries) { store.allDrafts() }
    var query by remember { mutableStateOf("") }
    val filtered = remember(all, query) { AiRepliesFilter.filter(all, query) }

    ToolScreen(ToolKind.AiReplies.title, icon = FaGlyph.Sparkles) {
        InfoText("As respostas geradas pela IA ficam guardadas 7 dias neste aparelho (até 20 por e-mail).")
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Buscar") },
            leadingIcon = { FaIcon(FaGlyph.MagnifyingGlass, null) },
            singleLine = true,
            shape = MaterialTheme.shapes.large,
        )
        // When nothing is shown, this checks the unfiltered list to tell apart an empty store from
        // a query that matches no draft.
        if (filtered.isEmpty()) {
            InfoText(
                if (all.isEmpty()) "Nenhuma resposta gerada nos últimos 7 dias." else "Nada encontrado.",
            )
        }
        // key(entry.id) ties each card's composition state, such as whether it is collapsed, to
        // its entry, so the state stays with the right card when filtering removes or shifts
        // earlier cards.
        filtered.forEach { entry ->
            key(entry.id) {
                SectionCard(
                    title = entry.subject.ifBlank { "(sem assunto)" },
                    icon = FaGlyph.MessageLines,
                    caption = AiDraftCaption.of(entry, now = vm.app.now()),
                    collapsible = true,
                ) {
                    if (entry.instruction.isNotBlank()) {
                        InfoText("Instrução: ${entry.instruction}")
                    }
                    // onUse is null here, so this screen offers no use action for a draft.
                    AiDraftBody(
                        e = entry,
                        onUse = null,
                        onTemplate = { vm.newTemplateFromAi(entry.draft!!.html, entry.projectId) },
                        onDiscard = { store.remove(entry.id) },
                    ) {
                        // Abre a conversa de origem e fecha esta ferramenta.
                        TextButton(onClick = {
                            vm.openThread(entry.threadId)
                            vm.tools.close(ToolKind.AiReplies)
                        }) {
                            Text("Abrir conversa")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Abre o construtor na ferramenta de administração com um rascunho de
 * modelo preenchido com o HTML gerado pela IA.
 */
fun MainViewModel.newTemplateFromAi(
    html: String,
    projectId: Long?,
) {
    // Opens the Admin tool at its templates section, passing the project id, which may be null,
    // and the HTML as the initial template draft.
    openTool(
        kind = ToolKind.Admin,
        admin =
            AdminTarget(
                AdminTarget.TEMPLATES,
                templateDraft = TemplateDraft(projectId, html),
            ),
    )
}
