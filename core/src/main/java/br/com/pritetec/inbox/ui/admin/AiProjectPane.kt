/*
 * Builds the admin screen for one project's AI settings: the model for each task, tone of voice,
 * service notes and the downloaded knowledge base. ProjectAiPane waits for the admin project list,
 * picks a starting project and hosts the selector. It keys the form by project id, so switching
 * projects starts a fresh form. ProjectAiForm loads the settings through the form runner and keeps
 * the server copy in saved and the editable copy in draft; the difference between them decides
 * whether there is anything to save. KnowledgeBox shows the stored base and triggers a refresh
 * that replaces only the knowledge part of saved.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.AiCatalog
import br.com.pritetec.inbox.api.AiKnowledge
import br.com.pritetec.inbox.api.ProjectAi
import br.com.pritetec.inbox.api.ProjectAiInput
import br.com.pritetec.inbox.api.projectAi
import br.com.pritetec.inbox.api.refreshKnowledge
import br.com.pritetec.inbox.api.saveProjectAi
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.ConfigPage
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.StatTile
import br.com.pritetec.inbox.ui.components.rememberFormRunner

@Composable
fun ProjectAiPane(vm: AdminViewModel, catalog: AiCatalog, initial: Long?) {
    val projects = rememberAdminProjects(vm)
    if (projectsLoading(vm)) {
        InfoText("Carregando…", Modifier.padding(16.dp)); return
    }
    if (projects.isEmpty()) {
        InfoText("Você não é admin de nenhum projeto.", Modifier.padding(16.dp)); return
    }
    // initial is used only if it names a listed project; otherwise the first project is chosen
    // (initial 7 not in the list gives projects.first().id). remember has no keys, so later
    // changes to initial or projects do not re-pick.
    var projectId by remember {
        mutableStateOf(initial?.takeIf { id -> projects.any { it.id == id } }
            ?: projects.first().id)
    }

    ConfigPage {
        PageHeader(
            title = "IA do projeto",
            desc = "Modelo de cada tarefa, tom de voz, notas e a base de conhecimento",
            glyph = FaGlyph.Sparkles,
        ) {
            // A null selection is ignored, so once set the project id never becomes null.
            ProjectSelector(
                vm, projectId, { if (it != null) projectId = it },
                Modifier.widthIn(max = 320.dp).fillMaxWidth(),
                false,
            )
        }

        // key()= um formulário novo ao trocar de projeto (a IA é por projeto).
        key(projectId) { ProjectAiForm(vm, catalog, projectId) }
    }
}

@Composable
private fun ProjectAiForm(vm: AdminViewModel, catalog: AiCatalog, projectId: Long) {
    val runner = rememberFormRunner()
    var saved by remember { mutableStateOf<ProjectAi?>(null) }
    var draft by remember { mutableStateOf<ProjectAiInput?>(null) }

    // Sets both copies together. Null tone and notes become empty strings, the same shape the
    // dirty check at 121 rebuilds, so a freshly reset form is never dirty.
    val reset = { p: ProjectAi ->
        saved = p
        draft = ProjectAiInput(p.models, p.tone ?: "", p.knowledgeBaseMd ?: "")
    }

    // Reruns when the project or the live-reload key for "ai"/"projects" changes. Each reload goes
    // through reset and overwrites draft, dropping unsaved edits.
    LaunchedEffect(projectId, liveReloadKey(vm.app, "ai", "projects")) {
        runner.run { reset(vm.app.api.projectAi(projectId)) }
    }
    runner.error?.let { ResultBanner(it, false) }

    // Until the first load succeeds, only the error banner above can render.
    val p = saved ?: return
    val d = draft ?: return

    // Sem nenhuma rota efetiva, o projeto não tem chave de IA.
    val ready = p.effective.values.any { it != null }
    if (!ready) {
        ResultBanner(
            "Este projeto não tem chave de IA: cadastre uma em \"Chaves\" e atribua a ele.",
            false,
        )
    }

    SectionCard(
        "Modelos",
        subtitle = "Modelo de empresa sem chave para o projeto não roda: vale o padrão da que tem",
        glyph = FaGlyph.Sparkles,
    ) {
        ModelChoices(catalog, d.models, p.effective) { draft = d.copy(models = it) }
        // The fourth argument says whether the draft models differ from the saved ones. Copied
        // models land only in draft, so they take effect only after Save.
        ModelsCopyActions(vm, projectId, p.models, d.models != p.models) { models, from ->
            draft = d.copy(models = models)
            vm.app.notify("Modelos de $from trazidos para a tela: confira e clique em Salvar.")
        }
    }
    SectionCard(
        "Tom e notas",
        subtitle = "Como a IA escreve e o que a base do projeto não cobre",
        glyph = FaGlyph.CommentDots,
    ) {
        Field("Tom de voz (ex.: cordial, direto, trata o cliente por \"você\")", d.tone,
            { draft = d.copy(tone = it) }, singleLine = false)
        Field("Notas do atendimento para a IA (o que a base do projeto não cobre)", d.knowledgeBaseMd,
            { draft = d.copy(knowledgeBaseMd = it) }, singleLine = false)
    }
    SaveActions(
        edit = PendingEdit(
            dirty = d != ProjectAiInput(p.models, p.tone ?: "", p.knowledgeBaseMd ?: ""),
            busy = runner.busy,
            error = runner.error,
            saved = false,
            save = { runner.run { reset(vm.app.api.saveProjectAi(projectId, d)) } },
            cancel = { reset(p) },
        ),
    )

    KnowledgeBox(p.knowledge) {
        runner.run {
            val r = vm.app.api.refreshKnowledge(projectId)
            // saved is updated before the status check, so new section counts show even on an
            // error. draft is untouched, so edits survive. error() then throws with the server's
            // message or the fallback text.
            saved = p.copy(knowledge = r.knowledge) // mostra quantas seções acabaram de entrar
            if (r.status == "error") error(r.message ?: "Falha ao buscar a base.")
        }
    }
}

/**
 * A base de conhecimento já baixada, à vista, com o botão para buscar de novo na hora.
 */
@Composable
private fun KnowledgeBox(k: AiKnowledge?, onRefresh: () -> Unit) {
    SectionCard(
        "Base de conhecimento do projeto",
        subtitle = "Vem do próprio projeto (kit Laravel) e fica guardada aqui; o servidor confere a cada 30 minutos",
        glyph = FaGlyph.Book,
        headerEnd = { OutlinedButton(onClick = onRefresh) { Text("Atualizar agora") } },
    ) {
        // Zero sections with an error falls to the else branch, which skips the tiles and leaves
        // only the error banner at 164.
        if (k == null || (k.sections == 0 && k.error == null)) {
            InfoText("O projeto ainda não entregou a base.")
        } else {
            if (k.sections > 0) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    StatTile(k.sections.toString(), "seções")
                    // Integer division: 1999 characters shows "1 mil", and anything under 1000
                    // shows "0 mil".
                    StatTile("${k.chars / 1000} mil", "caracteres")
                    // Keeps the text before the first '#' ("abc#12" shows "abc"); a null version
                    // or one starting with '#' shows "-".
                    StatTile(k.version.orEmpty().substringBefore('#').ifEmpty { "-" }, "versão")
                }
            }
        }
        k?.error?.let { ResultBanner(it, false) }
    }
}
