package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.theme.paneBackground
import kotlin.time.Clock

const val EDITOR_TAB_BAR_TAG = "editor-tab-bar"
const val MAIN_TAB_TAG = "tab-main"
const val NEW_MAIL_DOT_TAG = "new-mail-dot"
private const val UNSAVED = "alteração não salva"

const val TAB_LIST_TAG = "tab-list"
private val TAB_BAR_HEIGHT = 42.dp
private val TAB_HEIGHT = 37.dp
private val TAB_WIDTH = 190.dp
private val SPACE_RADIUS = 16.dp
private const val SCROLL_STEP = 380f

fun spaceTabTag(space: MainSpace) = "tab-space-" + space.name.lowercase()

fun editorTabTag(clientUuid: String) = "tab-$clientUuid"

fun editorTabCloseTag(clientUuid: String) = "tab-close-$clientUuid"

/**
 * Tab bar: space tabs, then scrollable editor and tool tabs, the overflow controls
 * and a helper that keeps the active tab in view.
 */
@Composable
fun EditorTabBar(vm: MainViewModel) {
    val tabs by vm.tabs.collectAsState()
    val active by vm.composer.collectAsState()
    val tools by vm.tools.tabs.collectAsState()
    val activeTool by vm.tools.active.collectAsState()
    val accounts by vm.app.accounts.collectAsState()
    val space = rememberSpace(vm)
    // The value is read only so the bar recomposes whenever the queue version changes; tab
    // statuses are read during composition and would otherwise go stale.
    vm.app.queue.version.collectAsState().value
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // A space tab is shown selected only when neither an editor nor a tool is active.
    val mainVisible = active == null && activeTool == null
    val phone by vm.screen.phone.collectAsState()

    Row(
        Modifier
            .fillMaxWidth()
            .height(TAB_BAR_HEIGHT)
            .background(MaterialTheme.colorScheme.paneBackground)
            .testTag(EDITOR_TAB_BAR_TAG),
        verticalAlignment = Alignment.Bottom,
    ) {
        val pad = if (phone) 4.dp else 8.dp
        Row(Modifier.padding(start = pad, bottom = 5.dp), Arrangement.spacedBy(4.dp), Alignment.Top) {
            MainSpace.available(accounts).forEachIndexed { i, s ->
                SpaceTab(
                    s,
                    selected = mainVisible && s == space,
                    hasNew = MainSpace.hasNew(accounts, s),
                    onClick = { vm.space.click(s, Clock.System.now().toEpochMilliseconds()) },
                    // The first space keeps the main tab tag.
                    modifier = Modifier.testTag(if (i == 0) MAIN_TAB_TAG else spaceTabTag(s)),
                    phone = phone,
                )
            }
        }
        Box(Modifier.padding(horizontal = pad, vertical = 9.dp).width(1.dp).fillMaxHeight().background(MaterialTheme.colorScheme.outlineVariant))
        // Starts at zero, so the first layout on phones uses TAB_WIDTH until a real width is
        // reported.
        var viewport by remember { mutableStateOf(0.dp) }
        val density = LocalDensity.current
        // On phones a tab fills the visible strip once its width is known.
        val tabWidth = if (phone && viewport > 0.dp) viewport else TAB_WIDTH
        // onSizeChanged sits before horizontalScroll so it reports the visible strip's width, not
        // the full scrolled content.
        Row(
            Modifier.weight(1f).onSizeChanged { viewport = with(density) { it.width.toDp() } }.horizontalScroll(scroll),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
        tabs.forEach { c ->
            val state by c.state.collectAsState()
            c.outbox.collectAsState().value // read so the tab recomposes when the outbox changes
            // Reply drafts are recognised only by a title starting with "Re:".
            val isReply = c.tabTitle().startsWith("Re:")
            // An active tool outranks the composer, so an editor tab is marked active only when no
            // tool is selected.
            val info = TabInfo(
                c.tabTitle(),
                if (isReply) FaGlyph.Reply else FaGlyph.PenToSquare,
                c.tabStatus(),
                active == c && activeTool == null,
                editorTabCloseTag(state.clientUuid),
            )
            ContentTab(info, { vm.selectTab(state.clientUuid) }, { vm.closeTab(c) }, Modifier.testTag(editorTabTag(state.clientUuid)), tabWidth)
        }
        val dirty by vm.tools.dirty.collectAsState()
        tools.forEach { t ->
            val info = TabInfo(
                t.kind.title, toolIcon(t.kind),
                if (dirty.contains(t.kind)) UNSAVED else null,
                activeTool == t.kind, toolTabCloseTag(t.kind),
            )
            ContentTab(info, { vm.selectTool(t.kind) }, { vm.tools.close(t.kind) }, Modifier.testTag(toolTabTag(t.kind)), tabWidth)
        }
        }
        // The overflow controls receive the combined count of editor and tool tabs.
        TabOverflow(vm, scroll, scope, tabs.size + tools.size, phone)
        // Editor tabs come first and tool tabs after them, so a tool's index is offset by
        // tabs.size. With 3 editor tabs and the second tool active, this gives 1 + 3 = 4. It is
        // null while the main space is showing.
        val selectedIndex =
            tabs.indexOfFirst { it == active && activeTool == null }.takeIf { it >= 0 }
                ?: tools.indexOfFirst { it.kind == activeTool }.takeIf { it >= 0 }?.plus(tabs.size)
        KeepActiveTabVisible(scroll, selectedIndex, tabWidth)
    }
}
