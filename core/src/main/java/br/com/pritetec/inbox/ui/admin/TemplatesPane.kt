/*
 * Renders the admin screen for canned replies, with a list filtered by group and search text on
 * one side and a form for the chosen reply on the other. TemplatesPane holds the shared state: the
 * current group, the selected id, the draft HTML and the search query. It passes that state to
 * GroupChoice to switch groups, to adminList to filter and sort, and to TemplateForm to edit. A
 * group is a project id, null for personal replies or COMPANY_TEMPLATES for company-wide ones, and
 * a selection is a reply id, null for none or NEW_TEMPLATE.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.Project
import br.com.pritetec.inbox.api.Template
import br.com.pritetec.inbox.data.can
import br.com.pritetec.inbox.editor.TemplateBody
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.EmptyState
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ListHeading
import br.com.pritetec.inbox.ui.components.MasterDetail
import br.com.pritetec.inbox.ui.components.NavItem
import br.com.pritetec.inbox.ui.components.ScrollArea
import br.com.pritetec.inbox.ui.components.SelectField

/** -1 = nova;  null = minhas respostas pessoais;  -2 = respostas gerais. */
private const val NEW_TEMPLATE = -1L

/**
 * Biblioteca de respostas prontas: lista por grupo de um lado, formulário da
 * resposta escolhida do outro.
 */
@Composable
fun TemplatesPane(vm: AdminViewModel, draft: TemplateDraft?) {
    // Each collectAsState recomposes the pane when its flow emits, so the list and the detail form
    // follow repository changes.
    val inbox = vm.app.inbox
    val projects by inbox.projects.collectAsState()
    val templates by inbox.templates.collectAsState()
    val categories by inbox.categories.collectAsState()

    // Só os projetos onde o usuário pode montar respostas próprias.
    val scoped = projects.filter { vm.app.can(it.id, "templates_own") }

    // Starting group: with a draft, the draft's project is used only if it is in scoped, otherwise
    // null (personal). Without a draft, the first scoped project is used, or null when there is
    // none. remember has no keys, so this is computed only on first composition.
    var group by remember {
        mutableStateOf<Long?>(
            if (draft != null) draft.projectId?.takeIf { id -> scoped.any { it.id == id } } else scoped.firstOrNull()?.id
        )
    }
    // A draft opens the pane straight onto the new-reply form.
    var selected by remember { mutableStateOf<Long?>(if (draft != null) NEW_TEMPLATE else null) }
    // Seeds the new form with the draft's HTML. The "Nova" button clears it, so a later new reply
    // starts empty.
    var draftHtml by remember { mutableStateOf(draft?.html) }
    var query by remember { mutableStateOf("") }

    // Maps category id to name for the list subtitles.
    val names = categories.associate { it.id to it.name }

    MasterDetail(
        selected,
        list = {
            ListHeading("Respostas prontas", null)
            GroupChoice(vm, group, scoped) { group = it; selected = null }

            Field(
                "Buscar por título ou texto",
                query,
                { query = it },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            )

            FilledTonalButton({ draftHtml = null; selected = NEW_TEMPLATE }, Modifier.fillMaxWidth()) {
                FaIcon(FaGlyph.Plus, null)
                Spacer(Modifier.width(8.dp))
                Text("Nova resposta pronta")
            }

            val items = adminList(templates, group, query)
            ScrollArea(Modifier.weight(1f).padding(top = 8.dp)) {
                // The empty message tells "nothing yet" apart from "no match", depending on
                // whether the query is blank.
                if (items.isEmpty()) {
                    InfoText(if (query.isBlank()) "Nenhuma resposta aqui ainda." else "Nada encontrado.", Modifier.padding(12.dp))
                }
                // The subtitle joins group, auto-insert and usage, e.g. "Pessoal · entra no fim ·
                // usada 3 vez(es)".
                items.forEach { item ->
                    NavItem(
                        title = item.title,
                        selected = selected == item.id,
                        onClick = { selected = item.id },
                        glyph = FaGlyph.MessageLines,
                        subtitle = groupLabel(item, names) + autoLabel(item) + " · usada ${item.usageCount} vez(es)",
                    )
                }
            }
        },
        detail = {
            val id = selected
            key(id, group) {
                // key(id, group) discards the form's remembered state whenever the selection or
                // the group changes, so fields don't leak between replies.
                when {
                    id == null -> EmptyState(FaGlyph.MessageLines, "Respostas prontas", "Textos de um clique para os temas que se repetem, com variáveis, sorteio e código.")
                    // Whatever id the form passes back becomes the selection.
                    id == NEW_TEMPLATE ->
                        TemplateForm(vm, group, null, draftHtml) { selected = it }
                    else -> templates.firstOrNull { it.id == id }?.let {
                        // Gerais ficam no grupo -2; as demais no projeto da própria resposta.
                        val g = if (it.isCompany) COMPANY_TEMPLATES else it.projectId
                        // If the selected id is no longer in templates, let yields nothing and the
                        // detail area stays blank.
                        TemplateForm(vm, g, it, null) { selected = it }
                    }
                }
            }
        },
    )
}

@Composable
private fun GroupChoice(vm: AdminViewModel, group: Long?, scoped: List<Project>, onPick: (Long?) -> Unit) {
    // The project selector is hidden while company replies are shown. Leaving that group happens
    // through the chip below.
    if (group != COMPANY_TEMPLATES) {
        SelectField("Projeto", vm.projectName(group)) { close ->
            CompactMenuItem({ Text("Minhas (pessoais)"); Text("suas, em todos os seus aparelhos", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }, { onPick(null); close() })
            scoped.forEach { p ->
                CompactMenuItem({ Text(p.name) }, { onPick(p.id); close() })
            }
        }
    }
    // Only superadmins get the chip. Turning it off returns to the first scoped project, or to
    // personal (null) when none exists.
    if (vm.isSuperadmin) {
        FilterChip(
            selected = group == COMPANY_TEMPLATES,
            onClick = { onPick(if (group == COMPANY_TEMPLATES) scoped.firstOrNull()?.id else COMPANY_TEMPLATES) },
            label = { Text("Gerais (todos os projetos)") },
        )
    }
    // Project groups show no hint. Only the personal and company groups explain their scope.
    when (group) {
        null -> InfoText("Pessoais: suas, em todos os seus aparelhos. Marque \"usar em todos os projetos\" para valer também nas contas de projeto.")
        COMPANY_TEMPLATES -> InfoText("Gerais: todos os atendentes veem e usam, em todos os projetos. Só o superadmin altera.")
    }
}

/**
 * Checks run in order, so a company reply is "Geral" even if it has a project. An unknown category
 * id also falls back to "Sem categoria".
 */
private fun groupLabel(t: Template, names: Map<Long, String>): String = when {
    t.isCompany -> "Geral"
    t.projectId == null -> if (t.everywhere) "Pessoal · todos os projetos" else "Pessoal"
    else -> t.categoryId?.let { names[it] } ?: "Sem categoria"
}

/** Sufixo para respostas com inserção automática no começo ou no fim. */
private fun autoLabel(t: Template): String = when (t.autoInsert) {
    "start" -> " · entra no começo"
    "end" -> " · entra no fim"
    else -> ""
}

/**
 * Company replies are kept out of the personal and project groups even when their projectId
 * matches. The query is trimmed and lowercased, so " Boas " matches the title "Boas-vindas". A
 * blank query keeps everything, and results are sorted by lowercased title.
 */
private fun adminList(all: List<Template>, group: Long?, query: String): List<Template> {
    val q = query.trim().lowercase()
    return all.asSequence()
        .filter {
            when (group) {
                COMPANY_TEMPLATES -> it.isCompany                    // gerais: todos os atendentes
                null -> it.projectId == null && !it.isCompany  // minhas: só as pessoais
                else -> it.projectId == group && !it.isCompany  // de projeto
            }
        }
        // Busca no título e no texto puro da resposta.
        .filter { q.isEmpty() || it.title.lowercase().contains(q) || TemplateBody.plainText(it).lowercase().contains(q) }
        .sortedBy { it.title.lowercase() }
        .toList()
}
