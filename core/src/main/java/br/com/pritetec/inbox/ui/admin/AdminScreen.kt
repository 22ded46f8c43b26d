/*
 * Builds the admin tab. AdminScreen first makes sure a form-edit host and an agent screen are
 * provided. It then reads the view model's state and draws a header, a progress bar or divider,
 * and any error. Below that it shows either the Thunderbird import pane or a tab row with the
 * content of the chosen tab. visibleTabs decides which tabs exist from superadmin status and
 * project edit rights, and AdminTabContent maps the shown tab id to its pane.
 * rememberAdminProjects builds the sorted project list used both for tab visibility and by
 * ProjectSelector.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.agentui.LocalAgentScreen
import br.com.pritetec.inbox.api.AdminProject
import br.com.pritetec.inbox.data.ListOrder
import br.com.pritetec.inbox.data.ListSort
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.IconBadge
import br.com.pritetec.inbox.ui.components.SelectField
import br.com.pritetec.inbox.ui.components.LocalNarrowWindow

/**
 * Administração como uma aba do app: contas, projetos, categorias, filtros, assinaturas,
 * respostas prontas, IA, contatos, bloqueios, usuários e respostas da equipe.
 */
@Composable
fun AdminScreen(
    vm: AdminViewModel,
    onClose: () -> Unit,
    target: AdminTarget = AdminTarget(),
    onOpenThread: (Long) -> Unit = {},
) {
    // Sem um provedor de edições acima, monta um único para toda a aba de Admin.
    if (LocalFormEdits.current == null) {
        // remember keeps the same FormEditHost across recompositions, so pending edits are not
        // lost; the recursive call below then finds a non-null LocalFormEdits and skips this
        // branch.
        val edits = remember { FormEditHost() }
        CompositionLocalProvider(LocalFormEdits provides edits) {
            AdminScreen(vm, onClose, target, onOpenThread)
        }
        return
    }
    // Só cobre o caso de a tela Admin ser aberta sem uma superfície de agente provida.
    if (LocalAgentScreen.current == null) {
        // Recursing once more means the body below runs only after both locals are set, with at
        // most two extra nesting levels.
        CompositionLocalProvider(LocalAgentScreen provides vm.app.agentScreen) {
            AdminScreen(vm, onClose, target, onOpenThread)
        }
        return
    }
    val state by vm.state.collectAsState()
    // remember has no key, so target.tab is only the starting value; a later change to target does
    // not move the selection once the user or a first composition has set it.
    var tab by remember { mutableIntStateOf(target.tab) }
    // Recarrega tudo quando uma dessas coleções muda.
    val live = liveReloadKey(vm.app, "accounts", "projects", "categories", "signature_models",
        "signatures", "knowledge")
    // The effect restarts each time the key changes, and reloadAll runs only when the key is
    // positive, so a zero or negative key causes no reload.
    LaunchedEffect(live) { if (live > 0) vm.reloadAll() }
    // While true, the import pane replaces the whole tab area; the pane's callback sets it back to
    // false.
    var importing by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        // The header's reload calls vm.load, while changes to the watched collections call
        // vm.reloadAll instead.
        AdminHeader(state.loading, onReload = { vm.load() }, onClose = onClose)
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth()) else HorizontalDivider()
        state.error?.let { ErrorText(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }

        if (importing) {
            ThunderbirdImportPane(vm) { importing = false }
        } else {
            val tabs = visibleTabs(vm)
            // The tab from `target` may be hidden, for example 7 for a non-superadmin, and then
            // `idx` is -1. The tab row then highlights the first tab, and the content below
            // shows that same first tab.
            val idx = tabs.indexOfFirst { it.id == tab }
            // tab keeps the hidden id until the user taps another tab, so if that tab becomes
            // visible later, for example once editable projects load, it is shown then;
            // tabs.first() cannot fail because nine entries are always present.
            val shown = if (idx >= 0) tab else tabs.first().id
            PrimaryScrollableTabRow(selectedTabIndex = idx.coerceAtLeast(0), edgePadding = 12.dp) {
                tabs.forEach { t ->
                    Tab(selected = shown == t.id, onClick = { tab = t.id },
                        text = { Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            FaIcon(t.icon, null); Text(t.name)
                        } })
                }
            }
            Box(Modifier.fillMaxSize()) {
                // openImporter runs before importing flips, so the view model is prepared before
                // the import pane replaces the tabs.
                AdminTabContent(vm, shown, target, onOpenThread) { vm.openImporter(); importing = true }
            }
        }
    }
}

@Composable
private fun AdminTabContent(
    vm: AdminViewModel,
    tab: Int,
    target: AdminTarget,
    onOpenThread: (Long) -> Unit,
    onImport: () -> Unit,
) {
    // The else branch covers AUDIT and any other id, so an unexpected value shows the audit pane
    // rather than an empty area.
    when (tab) {
        AdminTarget.ACCOUNTS -> AccountsPane(vm, target.accountId, onImport)
        AdminTarget.PROJECTS -> ProjectsPane(vm, target.projectId)
        AdminTarget.CATEGORIES -> CategoriesPane(vm)
        AdminTarget.SIGNATURES -> SignatureModelsPane(vm)
        AdminTarget.TEMPLATES -> TemplatesPane(vm, target.templateDraft)
        AdminTarget.AI -> AiPane(vm, target.projectId)
        AdminTarget.BLOCKS -> BlocksPane(vm)
        AdminTarget.USERS -> UsersPane(vm)
        AdminTarget.CONTACTS -> ContactsPane(vm)
        AdminTarget.RULES -> RulesPane(vm, target.ruleDraft)
        else -> AuditPane(vm, onOpenThread)
    }
}

private data class AdminTab(val id: Int, val name: String, val icon: FaGlyph)

@Composable
private fun visibleTabs(vm: AdminViewModel): List<AdminTab> {
    // Respostas da equipe: superadmin ou admin de algum projeto.
    val admin = rememberAdminProjects(vm, true).isNotEmpty()
    /**
     * The Usuários tab needs superadmin; the team replies tab needs superadmin or at least one
     * editable project, so the list has nine to eleven entries.
     */
    return listOf(
        AdminTab(AdminTarget.ACCOUNTS, "Contas", FaGlyph.Envelope),
        AdminTab(AdminTarget.PROJECTS, "Projetos", FaGlyph.Building),
        AdminTab(AdminTarget.CATEGORIES, "Categorias", FaGlyph.Tag),
        AdminTab(AdminTarget.RULES, "Filtros", FaGlyph.Filter),
        AdminTab(AdminTarget.SIGNATURES, "Assinaturas", FaGlyph.Signature),
        AdminTab(AdminTarget.TEMPLATES, "Respostas prontas", FaGlyph.MessageLines),
        AdminTab(AdminTarget.AI, "IA", FaGlyph.Sparkles),
        AdminTab(AdminTarget.CONTACTS, "Contatos", FaGlyph.AddressCard),
        AdminTab(AdminTarget.BLOCKS, "Bloqueios", FaGlyph.Ban),
        if (vm.isSuperadmin) AdminTab(AdminTarget.USERS, "Usuários", FaGlyph.UserGear) else null,
        if (vm.isSuperadmin || admin) AdminTab(AdminTarget.AUDIT, "Respostas da equipe", FaGlyph.Reply) else null,
    ).filterNotNull()
}

/**
 * Seletor de projeto: lista os projetos do usuário e, se [allowPersonal], a opção
 * pessoal (sem projeto).
 */
@Composable
fun ProjectSelector(
    vm: AdminViewModel,
    selected: Long?,
    onSelect: (Long?) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    allowPersonal: Boolean = true,
    enabled: Boolean = true,
) {
    // editableOnly is false here, so every project in the admin state is offered, not only
    // editable ones.
    val projects = rememberAdminProjects(vm, editableOnly = false)
    // A null selection reads "Pessoal" only when the personal option is allowed; otherwise null
    // goes to vm.projectName.
    val currentLabel =
        if (selected == null && allowPersonal) "Pessoal" else vm.projectName(selected)
    SelectField("Projeto", currentLabel, modifier, enabled = enabled) { close ->
        val option: @Composable (String, Long?) -> Unit = { label, value ->
            CompactMenuItem(
                {
                    Text(label)
                },
                { onSelect(value); close() },
                {
                    // The check mark goes on the option whose value equals selected; a null
                    // selection marks the personal entry.
                    if (value == selected) FaIcon(FaGlyph.Check, "Escolhido")
                },
            )
        }
        // The personal entry comes first, then the projects in panel order; a project named Vendas
        // with slug vendas shows as "Vendas  (vendas)".
        if (allowPersonal) option("Pessoal (sem projeto)", null)
        projects.forEach { p -> option("${p.name}  (${p.slug})", p.id) }
    }
}

/**
 * Projetos do estado de admin em ordem de painel; com [editableOnly], só os que o
 * usuário pode editar.
 */
@Composable
fun rememberAdminProjects(vm: AdminViewModel, editableOnly: Boolean = true): List<AdminProject> {
    val state by vm.state.collectAsState()
    // Os papéis entram como chave para refazer o filtro quando mudam.
    val roles by vm.app.inbox.projects.collectAsState()
    val accounts by vm.app.accounts.collectAsState()
    // The result is recomputed only when the project list, the roles or the accounts change;
    // otherwise the cached sorted list is returned.
    return remember(state.projects, roles, accounts) {
        val filtered = if (editableOnly) state.projects.filter { vm.canEditProject(it.id) }
        else state.projects
        // Panel positions come from the accounts; a project missing from this map gives a null
        // position to the sort below.
        val order = ListOrder.projectPositions(accounts)
        ListOrder.sorted(filtered, ListSort.Panel, { it.id }, { it.name }, { order[it.id] })
    }
}

/** Carga de admin em andamento sem nenhum projeto carregado ainda. */
@Composable
fun projectsLoading(vm: AdminViewModel): Boolean {
    val state by vm.state.collectAsState()
    // True only while loading with nothing loaded yet, so a reload over an existing project list
    // does not count as loading.
    return state.loading && state.projects.isEmpty()
}

@Composable
private fun AdminHeader(loading: Boolean, onReload: () -> Unit, onClose: () -> Unit) {
    val narrow = LocalNarrowWindow.current
    // Edit actions are drawn only when a FormEditHost is provided; without one the header shows
    // just the title and buttons.
    val edits = LocalFormEdits.current
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth()
                .padding(horizontal = if (narrow) 12.dp else 20.dp,
                    vertical = if (narrow) 4.dp else 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!narrow) IconBadge(FaGlyph.Gear)
            // weight(1f) gives the title all width left after the badge and actions, pushing the
            // buttons to the end.
            AdminTitle(narrow, Modifier.weight(1f))
            // Em janela larga as ações de edição ficam neste Row; em estreita, na faixa abaixo.
            if (!narrow && edits != null) FormEditActions(edits)
            // Estreita: só ícones.
            if (narrow) {
                IconAction(FaGlyph.ArrowsRotate, "Recarregar") {
                    // The narrow icon stays enabled, so the loading check sits in the click
                    // handler instead of an enabled flag.
                    if (!loading) onReload()
                }
                IconAction(FaGlyph.Xmark, "Fechar aba") { onClose() }
            } else {
                TextButton(onClick = onReload, enabled = !loading) {
                    FaIcon(FaGlyph.ArrowsRotate, null)
                    // compact is always false here, so the label is always shown; the leading
                    // spaces separate it from the icon.
                    AdaptiveLabel("  Recarregar", "Recarregar", compact = false)
                }
                TextButton(onClick = onClose) {
                    AdaptiveLabel("Fechar", "Fechar aba", compact = false)
                }
            }
        }
        // Janela estreita: faixa própria de ações, só enquanto há edições pendentes.
        if (narrow && edits != null && edits.hasNews()) {
            // The strip appears only while hasNews reports pending edits, so the narrow header
            // takes no extra height otherwise.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                FormEditActions(edits)
            }
        }
    }
}

@Composable
private fun AdminTitle(narrow: Boolean, modifier: Modifier) {
    Column(modifier) {
        // One line with an ellipsis keeps a long title from wrapping in the weighted column next
        // to the actions.
        Text(
            "Contas e projetos",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The subtitle is left out in narrow windows to save vertical space.
        if (!narrow) {
            Text(
                "Caixas de e-mail, projetos, categorias, filtros, assinaturas, respostas " +
                    "prontas, IA, bloqueios e usuários",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Rótulo de botão que, em modo [compact], some e deixa só o ícone. [description] é o nome
 * que o leitor de tela anuncia.
 */
@Composable
private fun AdaptiveLabel(text: String, description: String, compact: Boolean) {
    // Returning early emits nothing, so neither the text nor its description exists in compact
    // mode.
    if (compact) return
    // The semantics modifier sets description as the node's content description, so "Fechar" can
    // be announced as "Fechar aba".
    Text(
        text,
        maxLines = 1,
        softWrap = false,
        modifier = Modifier.semantics { contentDescription = description },
    )
}
