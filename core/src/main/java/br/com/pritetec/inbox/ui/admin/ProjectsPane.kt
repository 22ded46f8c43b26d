/*
 * Shows the admin's projects and pending registrations as a list, with the chosen item's detail
 * beside it. A single `ProjectsSelection`, kept across recompositions, decides what the detail
 * side shows. The list writes to it through `open`, and the detail forms write back into it after
 * creating or removing a project. The detail side shows a registration when one is selected and
 * still found. Otherwise it falls to `ProjectDetail`, which branches on the selected id or on the
 * two negative sentinels. Project order comes from the chosen sort mode and the panel's account
 * positions.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.AdminProject
import br.com.pritetec.inbox.api.look
import br.com.pritetec.inbox.data.ListOrder
import br.com.pritetec.inbox.platform.copyTextToClipboard
import br.com.pritetec.inbox.ui.components.Avatar
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.MasterDetail
import br.com.pritetec.inbox.ui.components.MonoBlock
import br.com.pritetec.inbox.ui.components.ScrollArea
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.components.SelectableItem
import br.com.pritetec.inbox.ui.components.EmptyState
import br.com.pritetec.inbox.ui.components.ListHeading
import br.com.pritetec.inbox.ui.components.AVATAR_SMALL

/** Sentinels no lugar do id do projeto selecionado: o "novo projeto" e a lista de
 *  projetos removidos não casam com nenhum id real. */
private const val NEW = -1L
private const val REMOVED_PROJECTS = -2L

@Composable
fun ProjectsPane(vm: AdminViewModel, initialProject: Long? = null) {
    // Each `collectAsState` makes the pane recompose whenever the matching flow emits a new value.
    val state by vm.state.collectAsState()
    val pending by vm.registrations.pending.collectAsState()
    val decided by vm.registrations.ui.collectAsState()
    // `remember` has no keys, so `initialProject` is only read on first composition; if a later
    // call passes a different value, the current selection stays as it is.
    val selection = remember { ProjectsSelection().also { it.project = initialProject } }

    // The prefix keeps project and registration ids apart. For example, project 7 gives "p7" and
    // registration 7 gives "r7". A project id wins when both are set, and the key is null when
    // nothing is selected.
    MasterDetail(
        detailKey = selection.project?.let { "p$it" } ?: selection.registration?.let { "r$it" },
        list = {
        ListHeading("Projetos", state.projects.size) { SortMenuButton(vm) }
        if (vm.isSuperadmin) {
            // Both buttons are shown only to superadmins and select a sentinel id in place of a
            // real project.
            FilledTonalButton(
                onClick = { selection.open(NEW) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            ) { Text("Novo projeto") }
            OutlinedButton(
                onClick = { selection.open(REMOVED_PROJECTS) },
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            ) { Text("Projetos removidos") }
        }
        ScrollArea(Modifier.weight(1f)) {
            val pendingSel = selection.registration
            // Opening a registration passes null as the project, so the project highlight clears
            // and the detail key switches to the "r" form.
            PendingRegistrations(pending, pendingSel) { id -> selection.open(null, id) }
            // The empty message waits until loading ends, so it does not flash while the first
            // fetch is still in progress.
            if (state.projects.isEmpty() && !state.loading) InfoText("Você não é admin de nenhum projeto.")
            sortedProjects(vm, state.projects).forEach { p ->
                ProjectItem(p, selected = selection.project == p.id) { selection.open(p.id) }
            }
        }
        },
        detail = {
        val regId = selection.registration
        val openReg = regId?.let { id ->
            pending.firstOrNull { it.id == id } ?: decided[id]?.registration
        }
        if (openReg != null) {
            // The registration is looked up in `pending` first, then in `decided`, so one that was
            // just decided stays on screen; if neither has it, the project detail is shown
            // instead.
            RegistrationDetail(vm, openReg)
        } else {
            ProjectDetail(vm, state.projects, selection)
        }
        },
    )
}

@Composable
private fun ProjectDetail(vm: AdminViewModel, projects: List<AdminProject>, selection: ProjectsSelection) {
    // The destructured pair is the new project's slug and its env text, shown above every branch
    // below.
    selection.createdEnv?.let { (slug, env) -> EnvBox(slug, env) }
    selection.createdWarning?.let { ErrorText(it, Modifier.padding(bottom = 8.dp)) }
    selection.notice?.let { InfoText(it, Modifier.padding(bottom = 8.dp)) }

    when (selection.project) {
        // The empty state is suppressed while an env box is showing, so the two are never stacked.
        null -> if (selection.createdEnv == null) {
            EmptyState(
                icon = FaGlyph.Building,
                title = "Projetos",
                hint = "Escolha um projeto à esquerda para ver os dados, o WeS Mailer, a assinatura e o conector.",
            )
        }
        // On success the new project becomes the selection, and its env and any warning are kept
        // for `EnvBox`. Cancel returns to the empty state.
        NEW -> NewProjectForm(
            vm = vm,
            onCreated = { p, env, warning ->
                selection.project = p
                selection.createdEnv = env
                selection.createdWarning = warning
            },
            onCancel = { selection.project = null },
        )
        REMOVED_PROJECTS -> RemovedProjectsView(vm)
        else -> projects.firstOrNull { it.id == selection.project }?.let { p ->
            EditProjectForm(vm, p, onRemoved = { msg ->
                selection.open(null)
                selection.notice = msg
            })
        }
    }
}

/**
 * Gives each project row a stable tag built from its id, used by `testTag` below.
 */
fun projectItemTag(projectId: Long) = "project-item-$projectId"

/** Item da lista de projetos (nome, slug, domínio, kit, WeS Mailer). */
@Composable
private fun ProjectItem(p: AdminProject, selected: Boolean, onClick: () -> Unit) {
    SelectableItem(
        selected = selected,
        onClick = onClick,
    ) {
        Row(
            Modifier.testTag(projectItemTag(p.id)),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Avatar(look = p.look(), scale = AVATAR_SMALL)
            Column {
                Text(
                    p.name + if (!p.active) "  (inativo)" else "",
                    style = MaterialTheme.typography.titleSmall,
                )
                InfoText("${p.slug} · ${p.domain ?: "sem domínio"}")
                InfoText(
                    "Kit: ${p.connectorVersion ?: "não respondeu"}" +
                        (if (p.features.isNotEmpty()) " · ${p.features.joinToString(", ")}" else "") +
                        " · WeS Mailer: ${if (p.wesmailerConfigured) "ligado" else "desligado"}"
                )
            }
        }
    }
}

@Composable
private fun EnvBox(slug: String, env: String) {
    // `copied` holds the clipboard call's result, so "Copiado." appears only when the copy reports
    // success.
    var copied by remember { mutableStateOf(false) }
    Surface(shape = Sections.cardShape, color = MaterialTheme.colorScheme.tertiaryContainer, modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        Column(Modifier.padding(Sections.cardPadding), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Projeto $slug criado", style = MaterialTheme.typography.titleMedium)
            Text(
                "Copie agora para o .env do projeto; não será mostrado de novo.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            // `trimEnd` drops trailing newlines so `lines()` yields no empty last line.
            MonoBlock(env.trimEnd().lines())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = { copied = copyTextToClipboard(env) }) { Text("Copiar o .env") }
                if (copied) InfoText("Copiado.")
            }
        }
    }
}

/** Ordena os projetos pelo modo escolhido no menu, usando as posições das contas do painel. */
@Composable
private fun sortedProjects(vm: AdminViewModel, projects: List<AdminProject>): List<AdminProject> {
    val panel by vm.app.accounts.collectAsState()
    val sort = rememberListSort(vm)
    // The sort is recomputed only when the project list, the panel accounts or the sort mode
    // change. A project with no entry in the position map passes null as its position.
    return remember(projects, panel, sort) {
        val position = ListOrder.projectPositions(panel)
        ListOrder.sorted(projects, sort, { it.id }, { it.name }, { position[it.id] })
    }
}
