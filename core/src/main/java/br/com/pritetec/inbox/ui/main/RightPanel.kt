/*
 * The right-hand panel beside a thread and the compose window's sidebar share one scrollable tab
 * row, then switch on the current SideTab to draw one tab body, feeding picked templates or AI
 * text into a composer. RightPanel reads its tab from a stored preference and its thread from the
 * reader state, writing changes through vm.setRightTab. ComposeSupportPanel keeps its tab in local
 * state tied to one ComposerViewModel and takes thread and account from that composer. Both build
 * their AI callbacks with aiHooks, so category confirmation, configuration and template creation
 * go through the same MainViewModel calls.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.Template
import br.com.pritetec.inbox.api.ThreadPatch
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.withShortcut
import br.com.pritetec.inbox.ui.admin.AdminTarget
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.composer.ComposeMode
import br.com.pritetec.inbox.ui.composer.ComposerViewModel
import br.com.pritetec.inbox.ui.composer.TemplateList
import br.com.pritetec.inbox.ui.composer.TemplateSearch

/** Test tag of the row holding the maximise/restore button. */
const val SIDE_MAXIMIZE_TAG = "side-maximize"

/** The tabbed column shown beside a thread. `size` adds a maximise/restore
 *  toggle; on phones the collapse button is hidden. */
@Composable
fun RightPanel(
    vm: MainViewModel,
    size: PanelSize? = null,
    phone: Boolean = false,
    afterInsert: () -> Unit = {},
) {
    // Subscribes to preference changes so the stored tab is re-read.
    vm.prefs.prefs.collectAsState().value
    val reader by vm.reader.collectAsState()
    // The tab comes from the "right_panel_tab" preference, with the Contact key as the default
    // when nothing is stored.
    val tab = SideTab.of(vm.prefs.string("right_panel_tab", SideTab.Contact.key))

    // Switches to the User tab whenever a thread is opened, if the
    // preference is on.
    LaunchedEffect(reader.threadId) {
        // The effect is keyed on the thread id, so it runs again only when a different thread
        // opens or the thread closes; a null id means no thread is open and the tab is left alone.
        if (reader.threadId != null && vm.prefs.bool("auto_open_user_tab", false)) {
            vm.setRightTab(SideTab.User.key)
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the tab row the leftover width so the button column keeps its size;
            // the row holds no selection of its own and shows whatever tab the preference yields.
            SideTabRow(SideTab.entries, tab, Modifier.weight(1f)) {
                vm.setRightTab(it.key)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The maximise button appears only when a PanelSize is passed.
                size?.let { MaximizeButton(it) }
                if (!phone) {
                    IconAction(
                        FaGlyph.ChevronsRight,
                        withShortcut("Recolher o painel", ShortcutAction.ToggleSidePanel),
                        onClick = vm::toggleRightPanel,
                    )
                }
            }
        }
        // thread is null until a detail is loaded; every tab still renders and gets the null.
        val thread = reader.detail?.thread
        when (tab) {
            SideTab.Contact -> ContactTab(vm, thread) { vm.confirmContact(it) }
            SideTab.User -> UserTab(vm, thread)
            SideTab.Templates ->
                TemplatesTab(vm, thread?.projectId, thread?.categoryId) { t ->
                    if (thread != null) vm.reply(ComposeMode.Reply)?.insertTemplate(t)
                    afterInsert()
                }
            SideTab.Ai -> {
                // The second argument is null here, where the compose panel passes the draft's
                // account id; the subject falls back to an empty string.
                val place = AiPlace(thread?.id, null, thread?.subject ?: "", thread?.projectId)
                val onInsert: (String) -> Unit = { html ->
                    if (thread != null) vm.reply(ComposeMode.Reply)?.insertAiText(html)
                    afterInsert()
                }
                AiTab(vm, place, aiHooks(vm, thread?.projectId, onInsert))
            }
            // With no detail loaded, the history tab gets an empty event list.
            SideTab.History -> HistoryTab(vm, reader.detail?.events ?: emptyList(), thread)
        }
    }
}

@Composable
private fun MaximizeButton(size: PanelSize) {
    // The test tag is on the wrapping row, so tests find the button through SIDE_MAXIMIZE_TAG.
    Row(Modifier.testTag(SIDE_MAXIMIZE_TAG), verticalAlignment = Alignment.Top) {
        // Icon, label and selected state all follow size.maximized, so the one button reads as
        // maximise or restore.
        IconAction(
            if (size.maximized) FaGlyph.DownLeftAndUpRightToCenter else FaGlyph.UpRightAndDownLeftFromCenter,
            withShortcut(
                if (size.maximized) "Voltar ao tamanho normal" else "Maximizar o painel",
                ShortcutAction.MaximizeSidePanel,
            ),
            selected = size.maximized,
            onClick = size.toggle,
        )
    }
}

/**
 * indexOf returns -1 when current is not in tabs, and coerceAtLeast(0) then marks the first tab;
 * for example, User is missing from supportTabs.
 */
@Composable
private fun SideTabRow(
    tabs: List<SideTab>,
    current: SideTab,
    modifier: Modifier = Modifier,
    onSelect: (SideTab) -> Unit,
) {
    // Scrollable, so the tab labels keep their width in a narrow panel.
    PrimaryScrollableTabRow(
        selectedTabIndex = tabs.indexOf(current).coerceAtLeast(0),
        modifier = modifier,
        containerColor = Color.Transparent,
        edgePadding = 0.dp,
    ) {
        // The selected tab's icon is drawn at alpha 0.7 and the others at 0.4.
        tabs.forEach { t ->
            Tab(
                selected = t == current,
                onClick = { onSelect(t) },
                text = { Text(t.label) },
                icon = { FaIcon(t.icon, null, alpha = if (t == current) 0.7f else 0.4f) },
            )
        }
    }
}

/**
 * The compose sidebar shows only these four tabs in this order, with no User tab.
 */
private val supportTabs = listOf(SideTab.Templates, SideTab.Ai, SideTab.Contact, SideTab.History)

/**
 * A confirmed category is patched with categorySource "ai". Configure opens the admin AI tab
 * scoped to the given project, which may be null.
 */
private fun aiHooks(vm: MainViewModel, projectId: Long?, onUse: (String) -> Unit) =
    AiHooks(
        onUse = onUse,
        onCategory = { threadId, cat ->
            vm.patchThread(threadId, ThreadPatch(categoryId = cat, categorySource = "ai"), "Categoria confirmada")
        },
        onConfigure = { vm.openTool(ToolKind.Admin, AdminTarget(tab = AdminTarget.AI, projectId = projectId)) },
        onTemplate = { html, project -> vm.newTemplateFromAi(html, project) },
        onOpenAll = { vm.openTool(ToolKind.AiReplies) },
    )

/**
 * The Compose window's sidebar — templates, AI, Contact, History — bound to
 * one draft rather than the selected thread. It feeds text back through the
 * composer.
 */
@Composable
fun ComposeSupportPanel(vm: MainViewModel, c: ComposerViewModel, afterInsert: () -> Unit = {}) {
    // Keyed on c, so a different composer starts again on Templates.
    var tab by remember(c) { mutableStateOf(SideTab.Templates) }
    val state by c.state.collectAsState()
    val thread = c.detail?.thread
    // Focus target for the template search field.
    val searchFocus = remember(c) { FocusRequester() }
    // Serves one template-search request: switch to Templates, wait a frame
    // for the field, focus it, then clear the request.
    LaunchedEffect(state.templateSearchOpen) {
        // The effect also runs when the flag drops back to false after being cleared, and this
        // return makes that run do nothing.
        if (!state.templateSearchOpen) return@LaunchedEffect
        tab = SideTab.Templates
        // Waiting one frame lets the Templates tab compose its field and attach searchFocus.
        // runCatching absorbs the exception requestFocus throws if the requester is still
        // unattached.
        withFrameNanos {}
        runCatching { searchFocus.requestFocus() }
        // Clearing the request turns the key back to false, so the next request changes the key
        // and starts the effect again.
        c.openTemplateSearch(false)
    }
    Column(Modifier.fillMaxSize()) {
        SideTabRow(supportTabs, tab) { tab = it }
        // A draft without a thread takes the project of the account whose id matches
        // state.accountId; if no account matches, projectId stays null.
        val projectId = thread?.projectId
            ?: vm.app.inbox.accounts.value.firstOrNull { it.id == state.accountId }?.projectId
        when (tab) {
            SideTab.Templates -> TemplatesTab(vm, projectId, thread?.categoryId, searchFocus) { t ->
                c.insertTemplate(t)
                afterInsert()
            }
            SideTab.Ai -> {
                val place = AiPlace(thread?.id, state.accountId, thread?.subject ?: "", projectId)
                val onInsert: (String) -> Unit = { html ->
                    c.insertAiText(html)
                    afterInsert()
                }
                AiTab(vm, place, aiHooks(vm, projectId, onInsert))
            }
            // With no thread on the draft, confirming or undoing the contact link does nothing.
            SideTab.Contact -> ContactTab(
                vm, thread,
                { confirmed ->
                    thread?.let {
                        vm.patchThread(
                            it.id,
                            ThreadPatch(confirmContact = confirmed),
                            if (confirmed) "Vínculo confirmado" else "Vínculo desfeito",
                        )
                    }
                },
            )
            // As in RightPanel, a missing detail yields an empty event list.
            SideTab.History -> HistoryTab(vm, c.detail?.events ?: emptyList(), c.detail?.thread)
            else -> {}
        }
    }
}

@Composable
private fun TemplatesTab(
    vm: MainViewModel,
    projectId: Long?,
    categoryId: Long?,
    searchFocus: FocusRequester? = null,
    onPick: (Template) -> Unit,
) {
    // Both flows are collected, so edits to templates or categories redraw the list.
    val templates by vm.app.inbox.templates.collectAsState()
    val categories by vm.app.inbox.categories.collectAsState()
    // The query is remembered without a key, so it lasts while this tab stays composed.
    var q by remember { mutableStateOf("") }
    // The filter runs again on each recomposition with the current project, category and query.
    val list = TemplateSearch.filter(templates, projectId, categoryId, q)
    // The focus requester is attached only when the compose panel passes one.
    val searchModifier = if (searchFocus != null) {
        Modifier.fillMaxWidth().focusRequester(searchFocus)
    } else {
        Modifier.fillMaxWidth()
    }
    PanelColumn {
        OutlinedTextField(
            q,
            { q = it },
            searchModifier,
            placeholder = { Text("Buscar modelo") },
            leadingIcon = { FaIcon(FaGlyph.MagnifyingGlass, null) },
            singleLine = true,
            shape = MaterialTheme.shapes.large,
        )
        // The id-to-name map lets TemplateList label each template with its category name.
        val catName = categories.associate { it.id to it.name }
        TemplateList(list, catName, Modifier.fillMaxWidth().weight(1f), onPick)
    }
}
