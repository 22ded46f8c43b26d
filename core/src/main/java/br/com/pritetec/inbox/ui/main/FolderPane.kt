/*
 * Renders the folder tree for the current space. Account, project, list, collapse and preference
 * state are collected at the top, so any change recomposes the whole pane. Visible accounts are
 * grouped into blocks, and one `FolderTree` is built per composition and handed to every row,
 * header and key or pointer handler. A remembered `FolderCursor` and `FocusRequester` survive
 * recomposition and tie keyboard navigation to focus. `ProjectHeader`, `Chevron` and `NodeRow`
 * draw the individual rows, and the account blocks and chips draw the rest.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.Folder
import br.com.pritetec.inbox.api.Project
import br.com.pritetec.inbox.api.effectiveLook
import br.com.pritetec.inbox.data.AccountOrder
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.AvatarHeading
import br.com.pritetec.inbox.ui.components.CountBadge
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.theme.onSelectedRow
import br.com.pritetec.inbox.ui.theme.selectedRow

/** Tag de teste da árvore de pastas. */
const val FOLDER_PANE_TAG = "folder-pane"

/** Tag de teste do cabeçalho de um projeto na árvore. */
fun projectTag(projectId: Long): String = "project-$projectId"

/** A seleção que abre [folder] da conta [acc]. */
fun folderSelection(acc: Account, folder: Folder): Selection.Folder =
    Selection.Folder(acc.id, folder.id, folder.name, folder = folder.path, owner = acc.displayName ?: acc.email)

/** Ícone da pasta pelo uso especial; pastas comuns usam a pasta. */
fun folderIcon(specialUse: String?): FaGlyph = when (specialUse) {
    "inbox" -> FaGlyph.Inbox
    "sent" -> FaGlyph.PaperPlane
    "drafts" -> FaGlyph.FilePen
    "junk" -> FaGlyph.Ban
    "trash" -> FaGlyph.TrashCan
    else -> FaGlyph.Folder
}

/** Não lidas da caixa de entrada da conta. */
fun inboxUnread(acc: Account): Int = acc.folders.filter { it.specialUse == "inbox" }.sumOf { it.unread }

/**
 * A árvore de pastas do espaço atual: as visões (se ligadas no menu), depois os blocos de contas
 * na ordem guardada; projetos com duas ou mais contas ganham um cabeçalho próprio. Setas, Enter
 * e +/- navegam pela árvore quando ela tem o foco.
 */
@Composable
fun FolderPane(vm: MainViewModel) {
    // Each `collectAsState` subscribes this composable to its flow, so a new value from any of
    // them rebuilds the pane and a fresh `tree`.
    val accounts by vm.app.accounts.collectAsState()
    val projects by vm.app.inbox.projects.collectAsState()
    val list by vm.list.collectAsState()
    val collapsed by vm.space.collapsed.collectAsState()
    // Lido só para recompor quando as preferências (visões, modo das pastas) mudam.
    vm.prefs.prefs.collectAsState().value
    // A null space shows every account, and otherwise only the accounts the space owns.
    val space = rememberSpace(vm)
    val shown = accounts.filter { space == null || space.owns(it) }
    // Só projetos com duas ou mais contas à vista formam bloco.
    val grouped = shown.mapNotNull { it.projectId }.groupingBy { it }.eachCount().filterValues { it >= 2 }.keys
    val blocks = AccountOrder.blocks(shown, grouped)
    // Both are remembered without keys, so the cursor position and the focus target outlive
    // recompositions.
    val cursor = remember { FolderCursor() }
    val focus = remember { FocusRequester() }
    // This is a snapshot of the current selection and collapsed set. It is rebuilt on every
    // recomposition, so handlers that capture it see the state from that composition.
    val tree = FolderTree(
        vm, list.selection, collapsed, vm.space::toggle,
        blocks.map { b -> b.map { it.id } },
        projects.associateBy { it.id },
        // As contas dos outros espaços mantêm o seu lugar na ordem guardada.
        hidden = accounts.filter { it !in shown }.map { it.id },
        cursor = cursor,
    )
    // `focus` never changes, so this collector starts once and runs for as long as the pane stays
    // in composition.
    LaunchedEffect(focus) { vm.screen.requests.collect(folderTreeFocusCollector(focus)) }
    // `focusRequester` sits before `focusable` so requests reach this node. `hasFocus` also counts
    // focused children, and the cursor ring is only active while the tree holds focus. Keys are
    // handled only while the pane has focus.
    Column(
        Modifier.fillMaxSize()
            .testTag(FOLDER_PANE_TAG)
            .focusRequester(focus)
            .onFocusChanged { cursor.active = it.hasFocus }
            .focusable()
            .onKeyEvent { folderKey(it, tree, folderNavEntries(tree, blocks)) }
            .pointerInput(cursor) { awaitPointerEventScope { awaitFolderPress(tree, focus) } }
            .verticalScroll(rememberScrollState()),
    ) {
        // Views are hidden unless the preference is set.
        if (vm.prefs.bool("show_views", false)) {
            // Collected inside the `if`, so the unread count is only observed while views are
            // shown.
            val unread by vm.app.unread.collectAsState()
            for (n in ViewNode.entries) {
                // Only the Unread view shows a count; every other view passes 0. Cursor keys take
                // the form "v:<view>".
                NodeRow(
                    FolderNode(n.label, n.icon, if (n == ViewNode.Unread) unread else 0),
                    treeStart(0), list.selection == Selection.View(n.view), cursor.at("v:${n.view}"),
                    onClick = { vm.select(Selection.View(n.view)) },
                )
            }
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
        }
        for (block in blocks) {
            val pid = block.first().projectId
            // A project header is drawn only for a block of two or more accounts that shares a
            // project id. Its accounts are then drawn one level deeper, at depth 1.
            if (block.size >= 2 && pid != null) {
                ProjectHeader(tree, tree.projects[pid], pid, block)
                // The "p<id>" key in `collapsed` hides the project's accounts but leaves the
                // header visible.
                if ("p$pid" !in collapsed) block.forEach { AccountBlock(tree, it, 1) }
            } else {
                AccountBlock(tree, block.first(), 0)
            }
        }
    }
}

/** Cabeçalho de um projeto com várias contas: abre a Entrada da primeira, recolhe e tem o menu do
 *  projeto. */
@Composable
private fun ProjectHeader(tree: FolderTree, project: Project?, projectId: Long, accounts: List<Account>) {
    // The same "p<id>" key is used for the collapsed set, the cursor and the folder-mode toggle.
    val key = "p$projectId"
    val open = key !in tree.collapsed
    var menu by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    // `headerClicks` receives three handlers: open the first account's inbox, toggle this header's
    // collapse, and switch folder mode for the project key plus each account's "a<id>" key.
    Row(
        Modifier.fillMaxWidth().testTag(projectTag(projectId))
            .onSecondaryPress { menu = true }
            .navRing(tree.cursor.at(key))
            .headerClicks(
                { openInbox(tree, accounts.first()) },
                { tree.toggle(key) },
                { toggleFolderMode(tree, accounts, listOf(key) + accounts.map { "a${it.id}" }) },
            )
            .padding(start = treeStart(0), top = 6.dp, end = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarHeading(
            accounts.first().effectiveLook(project), project?.name ?: "Projeto",
            "${accounts.size} contas", Modifier.weight(1f), 2.5f,
        )
        // The badge appears only while collapsed and sums every account's inbox unread. For
        // example, inboxes with 3 and 2 unread show 5.
        if (!open) CountBadge(accounts.sumOf(::inboxUnread))
        Chevron(open)
        // The menu sits in the same Box as the ellipsis button, so it opens next to it.
        // Right-clicking the row sets the same `menu` flag.
        Box {
            Box(Modifier.clickable { menu = true }.padding(horizontal = 4.dp, vertical = 2.dp)) {
                FaIcon(FaGlyph.EllipsisVertical, "Opções do projeto", color = colors.onSurfaceVariant)
            }
            // Each item gets a callback that clears `menu`, so choosing one closes the menu.
            AppMenu(menu, onDismiss = { menu = false }) {
                SettingsMenuItems(tree.vm, null, projectId) { menu = false }
                NotifyMenuItem(tree, accounts.map { it.id }) { menu = false }
            }
        }
    }
}

/** Seta de recolher/expandir de um cabeçalho da árvore. */
@Composable
fun Chevron(open: Boolean) {
    FaIcon(
        if (open) FaGlyph.ChevronDown else FaGlyph.ChevronRight,
        if (open) "Recolher" else "Expandir",
        size = MaterialTheme.typography.labelMedium.fontSize,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Uma linha da árvore (visão ou pasta): ícone, nome e não lidas, destacada quando selecionada. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NodeRow(
    node: FolderNode,
    indent: Dp,
    selected: Boolean,
    cursor: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Selected rows switch to the theme's on-selection color. Otherwise the row keeps the color
    // inherited from its parent.
    val content = if (selected) colors.onSelectedRow else LocalContentColor.current
    Row(
        Modifier.fillMaxWidth()
            .navRing(cursor)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .then(if (selected) Modifier.background(colors.selectedRow) else Modifier)
            .padding(start = indent, end = 8.dp, top = 5.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon, title and badge all take this content color.
        CompositionLocalProvider(LocalContentColor provides content) {
            FaIcon(node.icon, null)
            Text(
                node.title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                fontWeight = if (node.unread > 0) FontWeight.Bold else FontWeight.Normal,
            )
            if (node.unread > 0) CountBadge(node.unread)
        }
    }
}
