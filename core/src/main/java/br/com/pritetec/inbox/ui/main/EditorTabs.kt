/*
 * Builds the main screen's top tab strip and the body shown for an open editor tab. EditorTabBar
 * collects the view model's flows for spaces, composer tabs, tool tabs, accounts and phone mode,
 * then lays out space pills, a divider, one horizontally scrolled row of composer tabs followed by
 * tool tabs, an overflow control and an effect that keeps the selected tab in view. The selected
 * index counts composer tabs first and tool tabs after them, matching the draw order, so
 * KeepActiveTabVisible can turn it into a pixel offset with a single shared tab width.
 * EditorTabContent puts the composer beside a resizable side pane on wide screens, and on phones
 * shows a floating button and a panel sheet instead.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.data.PaneColumn
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.Tip
import br.com.pritetec.inbox.ui.composer.ComposerPane
import br.com.pritetec.inbox.ui.composer.ComposerViewModel
import br.com.pritetec.inbox.ui.theme.LocalExtraColors
import br.com.pritetec.inbox.ui.theme.paneBackground
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

const val EDITOR_TAB_BAR_TAG = "editor-tab-bar"
const val MAIN_TAB_TAG = "tab-main"
const val NEW_MAIL_DOT_TAG = "new-mail-dot"
/**
 * Used as the status text of a dirty tool tab and matched again in TabStatusDot to pick the error
 * color, so both places always agree.
 */
private const val UNSAVED = "alteração não salva"

const val TAB_LIST_TAG = "tab-list"
private val TAB_BAR_HEIGHT = 42.dp
private val TAB_HEIGHT = 37.dp
/**
 * Every ContentTab in the row gets the same width, and KeepActiveTabVisible relies on that to
 * compute offsets as index times width.
 */
private val TAB_WIDTH = 190.dp
private val SPACE_RADIUS = 16.dp
internal const val SCROLL_STEP = 380f

/**
 * The tag is the prefix plus the lowercased enum name, e.g. a space named Projects gives
 * "tab-space-projects".
 */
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
    // The value is read and discarded only to subscribe, so the bar recomposes whenever the queue
    // version changes and re-evaluates the tab titles and statuses below.
    vm.app.queue.version.collectAsState().value
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Space pills show as selected only when neither a composer nor a tool tab is active, i.e.
    // when the main view is showing.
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
            // Each click passes the current epoch milliseconds to the space handler along with the
            // chosen space.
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
        // A 1dp vertical divider that separates the space pills from the scrolling tab row.
        Box(Modifier.padding(horizontal = pad, vertical = 9.dp).width(1.dp).fillMaxHeight().background(MaterialTheme.colorScheme.outlineVariant))
        // Width of the visible tab strip, measured by onSizeChanged; it starts at 0 so phones use
        // TAB_WIDTH until the first measurement. Example: a 360dp strip on a phone makes every tab
        // 360dp wide, one tab per screen.
        var viewport by remember { mutableStateOf(0.dp) }
        val density = LocalDensity.current
        // On phones a tab fills the visible strip once its width is known.
        val tabWidth = if (phone && viewport > 0.dp) viewport else TAB_WIDTH
        // weight(1f) gives this row the width left after the space pills and overflow control, and
        // horizontalScroll lets its tabs run past that width while onSizeChanged still reports
        // only the visible strip.
        Row(
            Modifier.weight(1f).onSizeChanged { viewport = with(density) { it.width.toDp() } }.horizontalScroll(scroll),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
        tabs.forEach { c ->
            val state by c.state.collectAsState()
            c.outbox.collectAsState().value // read so the tab recomposes when the outbox changes
            // The check is case-sensitive and prefix-only: "Re: x" gets the reply icon, while "RE:
            // x" or "Fwd: x" gets the pen icon.
            val isReply = c.tabTitle().startsWith("Re:")
            // A composer tab counts as selected only while no tool is active, since an open tool
            // takes precedence even when a composer is still set as active.
            val info = TabInfo(
                c.tabTitle(),
                if (isReply) FaGlyph.Reply else FaGlyph.PenToSquare,
                c.tabStatus(),
                active == c && activeTool == null,
                editorTabCloseTag(state.clientUuid),
            )
            // Selection goes through the draft's clientUuid, while closing hands over the composer
            // view model itself.
            ContentTab(info, { vm.selectTab(state.clientUuid) }, { vm.closeTab(c) }, Modifier.testTag(editorTabTag(state.clientUuid)), tabWidth)
        }
        // Tool kinds with unsaved changes; each one shows the UNSAVED status, which TabStatusDot
        // draws in the error color.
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
        // The count covers composer and tool tabs together; TabOverflow draws nothing when it is
        // zero.
        TabOverflow(vm, scroll, scope, tabs.size + tools.size, phone)
        // The index follows draw order: with 3 composer tabs and the second tool active it is 1 +
        // 3 = 4. It is null when the main view is showing, and then the effect does nothing.
        val selectedIndex =
            tabs.indexOfFirst { it == active && activeTool == null }.takeIf { it >= 0 }
                ?: tools.indexOfFirst { it.kind == activeTool }.takeIf { it >= 0 }?.plus(tabs.size)
        // Gets the same tabWidth as the tabs, so on phones the offsets use the stretched width.
        KeepActiveTabVisible(scroll, selectedIndex, tabWidth)
    }
}

/**
 * Mantém a aba ativa rolada para a janela visível. Só reposiciona se a aba cair
 * fora da faixa visível. Sem aba ativa, não faz nada.
 */
@Composable
private fun KeepActiveTabVisible(scroll: ScrollState, activeIndex: Int?, tabWidth: Dp) {
    val tabPx = with(LocalDensity.current) { tabWidth.toPx() }
    // Restarts when the selection changes or the scroll range changes, e.g. when a tab is added
    // and maxValue grows, so a newly opened tab is scrolled to after it has been laid out.
    LaunchedEffect(activeIndex, scroll.maxValue) {
        val index = activeIndex ?: return@LaunchedEffect
        val start = (index * tabPx).toInt()
        // Range of start offsets where the whole tab fits. Example: tab 380px, viewport 1000px,
        // scroll 0 gives 0..620; index 2 starts at 760, outside the range, so it scrolls. If the
        // viewport is narrower than one tab, the range shrinks to the current scroll value alone.
        val visible = scroll.value..(scroll.value + (scroll.viewportSize - tabPx.toInt()).coerceAtLeast(0))
        // Scrolls so the tab's left edge lines up with the strip's start; the cap keeps the target
        // within range, since near the end a tab's start can exceed maxValue.
        if (start !in visible) scroll.animateScrollTo(start.coerceAtMost(scroll.maxValue))
    }
}

/**
 * The clip comes before clickable, so the press ripple stays inside the rounded pill shape.
 */
@Composable
private fun SpaceTab(
    s: MainSpace,
    selected: Boolean,
    hasNew: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    phone: Boolean = false,
) {
    val cs = MaterialTheme.colorScheme
    // Aba ativa: fundo primaryContainer sem borda; inativa: fundo transparente com borda fina.
    val containerColor = if (selected) cs.primaryContainer else Color.Transparent
    val contentColor = if (selected) cs.onPrimaryContainer else cs.onSurfaceVariant
    val shape = RoundedCornerShape(SPACE_RADIUS)
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(SPACE_RADIUS))
            .clickable(onClick = onClick),
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
        border = if (selected) null else BorderStroke(1.dp, cs.outlineVariant),
    ) {
        // On phones the pill shows only the icon, to save width.
        spaceTabContent(phone, s, selected, hasNew)
    }
}

@Composable
private fun spaceTabContent(iconOnly: Boolean, s: MainSpace, shown: Boolean, newMail: Boolean) {
    Row(
        Modifier.padding(horizontal = if (iconOnly) 10.dp else 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Projects gets the building icon; every other space gets the house.
        val icon = if (s == MainSpace.Projects) FaGlyph.Building else FaGlyph.House
        // In the icon-only form the title becomes the icon's content description, so the pill
        // still has a label; the text form passes null because the text is shown.
        if (iconOnly) FaIcon(icon, s.title)
        else {
            FaIcon(icon, null, Modifier.padding(end = 6.dp))
            Text(
                s.title, style = MaterialTheme.typography.labelLarge,
                fontWeight = if (shown) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
            )
        }
        // The dot follows the icon or the label, whichever form is shown.
        if (newMail) NewMailDot()
    }
}

/**
 * Sinal discreto de novo email: ponto na cor primária.
 */
@Composable
private fun NewMailDot() {
    Box(
        modifier = Modifier
            .padding(start = 7.dp)
            .size(8.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary)
            .testTag(NEW_MAIL_DOT_TAG),
    )
}

/**
 * Uma aba do painel central: ícone + rótulo curto + indicador de status discreto (bolinha)
 * + botão de fechar, num formato de aba de navegador (altura fixa).
 * A aba selecionada fica destacada (superfície de painel + contorno sutil que a "conecta" ao
 * conteúdo logo abaixo). Status secundário ("enviando…", "alteração não salva" etc.) vira uma
 * bolinha colorida pequena ao lado do rótulo, com o texto completo em tooltip, em vez de uma
 * segunda linha roubando altura.
 */
@Composable
private fun ContentTab(
    info: TabInfo,
    onSelect: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = TAB_WIDTH,
) {
    val title = info.title
    val icon = info.icon
    val status = info.status
    val selected = info.selected
    val closeTag = info.closeTag
    val colors = MaterialTheme.colorScheme
    // Only the top corners are rounded, so the tab's bottom edge meets the content below.
    val shape = RoundedCornerShape(topStart = 9.dp, topEnd = 9.dp)
    val containerColor = if (selected) colors.paneBackground else Color.Transparent
    val contentColor = if (selected) colors.onSurface else colors.onSurfaceVariant
    val stroke = if (selected) BorderStroke(1.dp, colors.outlineVariant) else null
    Surface(
        modifier = modifier
            .width(width)
            .height(TAB_HEIGHT)
            // Clique com o botão do meio fecha a aba.
            .pointerInput(onClose) {
                // The loop lasts as long as this pointerInput block; keying it on onClose restarts
                // it with the current close action when that lambda changes.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the press of the middle button closes; releases, moves and other
                        // buttons are ignored.
                        if (event.type == PointerEventType.Press && event.buttons.isTertiaryPressed) {
                            onClose()
                        }
                    }
                }
            }
            .clip(shape)
            .clickable(onClick = onSelect),
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
        border = stroke,
    ) {
        ContentTabContent(selected, colors, icon, title, status, onClose, closeTag)
    }
}

// The content of a single editor tab: the selection bar, the icon, the title,
// the optional status dot, the close button and the divider shown on inactive tabs.
@Composable
private fun ContentTabContent(
    selected: Boolean,
    colors: ColorScheme,
    icon: FaGlyph,
    title: String,
    status: String?,
    onClose: () -> Unit,
    closeTag: String?,
) {
    Box {
        // The selected tab gets a 3dp primary-colored bar along its top edge, inset 10dp on each
        // side.
        if (selected) {
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 10.dp)
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(
                        colors.primary,
                        RoundedCornerShape(bottomStart = 3.dp, bottomEnd = 3.dp),
                    ),
            )
        }
        Row(
            Modifier.fillMaxSize().padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FaIcon(
                icon,
                null,
                Modifier.padding(end = 7.dp),
                MaterialTheme.typography.labelLarge.fontSize,
            )
            // weight(1f) gives the title the space left after the icon, status dot and close
            // button, so a long title is ellipsized instead of pushing the close button out.
            Text(
                title,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (status != null) TabStatusDot(status)
            CloseButton(onClose, closeTag)
        }
        // Inactive tabs draw a short 1dp divider at their right edge, which separates neighboring
        // unselected tabs.
        if (!selected) {
            Box(
                Modifier.align(Alignment.CenterEnd).width(1.dp).height(18.dp)
                    .background(colors.outlineVariant),
            )
        }
    }
}

/**
 * Badge de status discreto: uma bolinha colorida pequena (cor carrega o significado —
 * ver paleta abaixo), com o texto completo disponível num tooltip em
 * vez de uma segunda linha de rótulo numa aba estreita.
 */
@Composable
private fun TabStatusDot(status: String) {
    val colors = MaterialTheme.colorScheme
    // Statuses are matched by exact text: "falhou" and UNSAVED use the error color, "enviando…"
    // uses primary, and any other status falls back to the theme's attention color.
    val color = when (status) {
        "falhou" -> colors.error
        UNSAVED -> colors.error
        "enviando…" -> colors.primary
        else -> LocalExtraColors.current.attention
    }
    Tip(status) {
        Box(
            Modifier.size(9.dp).clip(CircleShape).background(color)
        )
    }
}

/**
 * Botão fechar da aba.
 * Retângulo com cantos arredondados via clip(RoundedCornerShape).
 */
@Composable
private fun CloseButton(onClose: () -> Unit, closeTag: String?) {
    // The outer padding spaces the button from the title, clip and clickable make a rounded hit
    // area, and the inner padding widens that area around the small icon.
    val base = Modifier
        .padding(start = 2.dp)
        .clip(RoundedCornerShape(5.dp))
        .clickable(onClick = onClose)
        .padding(horizontal = 6.dp, vertical = 4.dp)
    // The test tag is added only when a closeTag is given.
    val tagged = if (closeTag != null) base.testTag(closeTag) else base
    Box(modifier = tagged, contentAlignment = Alignment.TopStart) {
        FaIcon(
            FaGlyph.Xmark,
            contentDescription = "Fechar aba",
            size = MaterialTheme.typography.labelSmall.fontSize,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// Tab overflow bar: scroll buttons when the tab row overflows, plus a menu listing all tabs.
@Composable
private fun TabOverflow(
    vm: MainViewModel,
    scroll: ScrollState,
    scope: CoroutineScope,
    count: Int,
    compact: Boolean = false
) {
    // With no tabs open there is nothing to scroll or list, so nothing is drawn.
    if (count == 0) return
    var menu by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.padding(horizontal = if (compact) 2.dp else 6.dp).padding(bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The arrows appear only when the tab row overflows (maxValue above 0) and never in the
        // compact phone form.
        if (scroll.maxValue > 0 && !compact) {
            // The scroll helpers suspend, so they run in the bar's coroutine scope rather than
            // inside the click handler.
            IconAction(FaGlyph.ChevronLeft, "Abas anteriores") { scope.launch { scrollTabsBack(scroll) } }
            IconAction(FaGlyph.ChevronRight, "Mais abas") { scope.launch { scrollTabsForward(scroll) } }
        }
        Box {
            TextButton(onClick = { menu = true }, modifier = Modifier.testTag(TAB_LIST_TAG)) {
                // The compact form shows just the count, e.g. "3"; the full form shows "Abas (3)".
                if (compact) {
                    Text(count.toString(), color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.width(1.dp))
                    FaIcon(FaGlyph.ChevronDown, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(12.dp))
                } else {
                    Text("Abas ($count)", color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
                    FaIcon(FaGlyph.ChevronDown, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(13.dp))
                }
            }
            AppMenu(expanded = menu, onDismiss = { menu = false }) {
                // TabList gets a lambda that sets menu to false and so collapses the menu.
                TabList(vm) { menu = false }
            }
        }
    }
}

/**
 * The when is exhaustive over ToolKind, so adding a kind requires a branch here; TemplateHelp and
 * Help share the same icon.
 */
fun toolIcon(kind: ToolKind): FaGlyph = when (kind) {
    ToolKind.Outbox -> FaGlyph.InboxOut
    ToolKind.Admin -> FaGlyph.Gear
    ToolKind.Appearance -> FaGlyph.TextSize
    ToolKind.MyAccount -> FaGlyph.CircleUser
    ToolKind.Shortcuts -> FaGlyph.Keyboard
    ToolKind.TemplateHelp -> FaGlyph.CircleQuestion
    ToolKind.AiReplies -> FaGlyph.Sparkles
    ToolKind.Help -> FaGlyph.CircleQuestion
}

@Composable
fun EditorTabContent(vm: MainViewModel, c: ComposerViewModel, widths: ColumnWidths) {
    val phone by vm.screen.phone.collectAsState()
    // The open action exists only on phones; remember(vm) keeps the same lambda across
    // recompositions, and null off phones hides the floating button.
    val openPanel: (() -> Unit)? = if (phone) {
        remember(vm) { { vm.screen.setPanelOpen(true) } }
    } else null
    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            // The composer area takes all the width the side pane leaves.
            AreaBox(vm, FontArea.Content, Modifier.weight(1f).fillMaxHeight()) {
                ContentHost(c, phone)
                if (phone) FloatingPanelButton(openPanel)
            }
            if (!phone) {
                // On wide screens the support panel sits in a resizable side column, with its
                // resize edge on the start side.
                ResizablePane(widths, PaneColumn.Side, ResizeEdge.Start) {
                    AiPaneContent(vm, c)
                }
            }
        }
        // In phone mode the side pane is replaced by a panel sheet.
        if (phone) {
            // On phones the same support content moves into a sheet over the editor.
            PhonePanelSheet(vm, c) { AiPaneContent(vm, c) }
        }
    }
}

/** Compositor da aba em largura máxima; fora do telefone os modelos ficam no painel lateral. */
@Composable
private fun ContentHost(c: ComposerViewModel, phone: Boolean) {
    // Keying on clientUuid gives each draft its own composition, so switching tabs does not reuse
    // state remembered for the previous draft.
    key(c.state.value.clientUuid) {
        // Templates are kept out of the composer off phones, where they appear in the side panel
        // instead.
        ComposerPane(c, Modifier.fillMaxSize(), templatesInPanel = !phone)
    }
}

/** Botão flutuante que abre o painel de apoio no telefone; sem ação, não aparece. */
@Composable
private fun FloatingPanelButton(openPanel: (() -> Unit)?) {
    // A null action means the button is not drawn.
    val open = openPanel ?: return
    Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.BottomEnd) {
        SmallFloatingActionButton(onClick = open, modifier = Modifier.testTag(PHONE_PANEL_BUTTON_TAG)) {
            FaIcon(FaGlyph.ChevronsLeft, "Abrir o painel (respostas prontas, IA, contato)")
        }
    }
}

/** Painel de apoio do compositor: na folha do telefone fecha ao inserir; senão, fica no painel lateral. */
@Composable
private fun AiPaneContent(vm: MainViewModel, c: ComposerViewModel) {
    val phone by vm.screen.phone.collectAsState()
    // Phones get the version that closes the sheet; wide screens get the resizable pane version
    // filling its box.
    if (phone) SupportPanel(vm, c) else Box(Modifier.fillMaxSize()) { ResizableSupportPanel(vm, c) }
}

/** Painel de apoio dentro do painel lateral redimensionavel. */
@Composable
private fun BoxScope.ResizableSupportPanel(vm: MainViewModel, c: ComposerViewModel) {
    AreaBox(
        vm,
        FontArea.Side,
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.paneBackground),
    ) {
        ComposeSupportPanel(vm, c)
    }
}

/** Painel de apoio com acao que fecha o painel. */
@Composable
private fun SupportPanel(vm: MainViewModel, c: ComposerViewModel) {
    // Passes a remembered lambda that sets the panel closed, so the sheet can close itself after
    // an action.
    ComposeSupportPanel(vm, c, remember(vm) { { vm.screen.setPanelOpen(false) } })
}
