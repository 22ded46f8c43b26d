/*
 * Renders the app-wide search bar and its results popup, which share one remembered SearchState.
 * GlobalSearch keeps that state and listens to the screen's requests. It shows either an inline
 * SearchField or, in compact mode, an icon that opens a popup. That popup holds SearchPanel: the
 * scope chips, the results for the current scope and, in compact mode, its own SearchField. Key
 * presses in any field go through searchKeys. It moves the highlight over the `actions` list that
 * the result views publish, and it changes scope through nextScope, which skips any scope that
 * scopeEnabled rejects.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import br.com.pritetec.inbox.Platform
import br.com.pritetec.inbox.currentPlatform
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.withShortcut
import br.com.pritetec.inbox.shortcuts.shortcutOf
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.toggleChipBorder
import br.com.pritetec.inbox.ui.components.toggleChipColors

import java.util.Locale

/**
 * Applied inside SearchField, so both the inline field and the compact popup's field carry this
 * tag.
 */
const val GLOBAL_SEARCH_TAG = "global-search"

/** Tag do painel de resultados. */
const val GLOBAL_SEARCH_RESULTS_TAG = "global-search-results"

/**
 * Drawn under the BasicTextField in the same Box, and only while the text is empty.
 */
private const val PLACEHOLDER = "Buscar conversas, contatos e telas do app…"

/**
 * Corner radius in dp, shared by the field and the results panel so their shapes match.
 */
private const val FIELD_RADIUS = 12
/**
 * Panel width in dp when the inline field is shown.
 */
private const val PANEL_WIDTH = 680
/**
 * Panel width in dp for the compact popup, which also holds its own field.
 */
private const val COMPACT_WIDTH = 600
/**
 * Vertical offset in dp, turned into pixels by popupOffset; it clears the 40 dp field so the popup
 * opens below it.
 */
private const val POPUP_OFFSET = 46

/** Tag de teste do chip de um escopo. */
fun searchScopeTag(scope: SearchScope): String = "search-scope-" + scope.name.lowercase(Locale.ROOT)

/** Tag de teste do resultado na posição [i]. */
fun searchResultTag(i: Int): String = "search-result-$i"

/**
 * Barra global de busca (escopo por chips) no topo da janela. Em janela
 * compacta vira um ícone que a expande em popup.
 */
@Composable
fun GlobalSearch(vm: MainViewModel, compact: Boolean, modifier: Modifier = Modifier) {
    // Remembered without keys, so the text, scope and highlight survive recomposition and a switch
    // between compact and wide layouts.
    val s = remember { SearchState() }
    // Attached only to the inline field; the compact popup requests focus on its own field.
    val focus = remember { FocusRequester() }

    // Pedidos da tela: foca a busca.
    LaunchedEffect(vm, compact) {
        // Keyed on compact as well as vm, so the collection restarts with the current layout mode
        // whenever it changes. The collector also gets the effect's coroutine scope.
        vm.screen.requests.collect(GlobalSearchFocusCollector(s, compact, this, focus))
    }

    // Parent of the Popup, so the popup's alignment and offset are measured from this box.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        if (compact) {
            // Compacto: ícone que expande a busca em popup.
            IconAction(FaGlyph.MagnifyingGlass, withShortcut("Buscar", ShortcutAction.Search),
                onClick = { s.open = true })
        } else {
            // Focusing the field opens the state, but losing focus does not close it; closing
            // happens through Esc or dismissal.
            SearchField(vm, s, Modifier.fillMaxWidth().focusRequester(focus), onFocus = { if (it) s.open = true })
        }

        // Popup com escopo + resultados. No compacto o popup é focável; no amplo
        // abre enquanto há texto.
        if (if (compact) s.open else (s.open && s.text.isNotBlank())) {
            // Focusable only when compact, so in wide mode the keyboard stays in the inline field
            // while results show. In compact mode the popup's own field receives keys, and outside
            // taps dismiss through s.close().
            Popup(
                alignment = if (compact) Alignment.TopEnd else Alignment.TopStart,
                offset = IntOffset(0, popupOffset()),
                onDismissRequest = { s.close() },
                properties = PopupProperties(focusable = compact),
            ) {
                // withField is true only in compact mode, where no inline field exists to type
                // into.
                SearchPanel(vm, s,
                    modifier = Modifier.width(if (compact) COMPACT_WIDTH.dp else PANEL_WIDTH.dp),
                    withField = compact)
            }
        }
    }
}

/** Campo de busca cápsula (BasicTextField para navegar os resultados com as setas). */
@Composable
private fun SearchField(vm: MainViewModel, s: SearchState, modifier: Modifier, onFocus: (Boolean) -> Unit) {
    val c = MaterialTheme.colorScheme
    var focused by remember { mutableStateOf(false) }
    // Keyed on vm, so a new runner is built only when the view model changes.
    val runner = remember(vm) { SearchRunner(vm) }
    val shape = RoundedCornerShape(FIELD_RADIUS.dp)
    // Border width and colour follow the focused flag that onFocusChanged updates.
    Surface(
        modifier = modifier.height(40.dp).border(
            if (focused) 1.5.dp else 1.dp, if (focused) c.primary else c.outlineVariant, shape),
        shape = shape, color = c.surface,
    ) {
        Row(Modifier.padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            FaIcon(FaGlyph.MagnifyingGlass, null, tint = c.onSurfaceVariant)
            // Takes the remaining row width and stacks the placeholder and the text field at the
            // same origin.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (s.text.isEmpty()) {
                    Text(PLACEHOLDER, color = c.onSurfaceVariant, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                }
                BasicTextField(
                    value = s.text,
                    onValueChange = SearchEditReference(s),
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = c.onSurface),
                    cursorBrush = SolidColor(c.primary),
                    modifier = Modifier.fillMaxWidth()
                        .testTag(GLOBAL_SEARCH_TAG)
                        .onFocusChanged { focused = it.isFocused; onFocus(it.isFocused) }
                        .onPreviewKeyEvent { e -> searchKeys(e, s, { scopeEnabled(vm, it) }) { runner.submit(s) } },
                )
            }
            // Shows the clear button while there is text. On an empty field off Android, it shows
            // the shortcut label when one is defined.
            if (s.text.isNotEmpty()) {
                IconAction(FaGlyph.Xmark, "Limpar", onClick = { s.clear() })
            } else if (currentPlatform() != Platform.Android) {
                shortcutOf(ShortcutAction.Search)?.let {
                    Text(it, color = c.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * Teclado sem mouse: ↑/↓ percorrem as ações dos resultados, Enter abre o
 * destacado (ou aplica a busca), Tab/Shift+Tab mudam o onde buscar, Esc fecha.
 */
internal fun searchKeys(
    e: KeyEvent,
    s: SearchState,
    enabled: (SearchScope) -> Boolean,
    apply: () -> Unit,
): Boolean {
    // Only key-down is handled; key-up returns false and passes through unconsumed.
    if (e.type != KeyEventType.KeyDown) return false
    when (e.key) {
        // Capped at actions.size - 1. With no actions, Down from -1 gives 0, which
        // coerceAtMost(-1) turns back into -1.
        Key.DirectionDown -> s.highlight = (s.highlight + 1).coerceAtMost(s.actions.size - 1)
        // -1 means nothing is highlighted, and Up never goes below it.
        Key.DirectionUp -> s.highlight = (s.highlight - 1).coerceAtLeast(-1)
        Key.Enter, Key.NumPadEnter -> {
            // getOrNull turns a highlight of -1 or an out-of-range index into null, so Enter then
            // falls back to apply.
            val action = s.actions.getOrNull(s.highlight)
            if (action != null) action() else apply()
        }
        // Shift+Tab walks the chips backwards.
        Key.Tab -> s.choose(nextScope(s.scope, if (e.isShiftPressed) -1 else 1, enabled))
        Key.Escape -> s.close()
        else -> return false
    }
    // Arrows and Tab reopen the panel, for example after Esc. Enter leaves the open flag as its
    // action or apply set it.
    if (e.key != Key.Escape && e.key != Key.Enter && e.key != Key.NumPadEnter) s.open = true
    // Returning true consumes the event so the text field never sees it.
    return true
}

/** Próximo escopo (com volta) na ordem dos chips, pulando os desabilitados. */
fun nextScope(current: SearchScope, step: Int, enabled: (SearchScope) -> Boolean): SearchScope {
    val all = SearchScope.entries
    var i = current.ordinal
    // At most one full lap. If no other scope is enabled, the loop reaches current again on the
    // last step and returns it when current is enabled; otherwise it falls through to return
    // current.
    repeat(all.size) {
        // Adding all.size keeps the index non-negative for step -1. From ordinal 0 with N entries
        // this gives (0 - 1 + N) % N = N - 1, the last chip.
        i = (i + step + all.size) % all.size
        if (enabled(all[i])) return all[i]
    }
    return current
}

/**
 * Every scope except Project is enabled, and Project only while projectScope(vm) finds a project.
 * ScopeRow uses the same rule for the chip's enabled flag.
 */
internal fun scopeEnabled(vm: MainViewModel, sc: SearchScope): Boolean =
    sc != SearchScope.Project || projectScope(vm) != null

/** Painel de resultados com a linha de chips (e o campo, no modo popup compacto). */
@Composable
private fun SearchPanel(vm: MainViewModel, s: SearchState, modifier: Modifier, withField: Boolean) {
    // Used only by the message results branch below.
    val runner = remember(vm) { SearchRunner(vm) }
    val shape = RoundedCornerShape(FIELD_RADIUS.dp)
    Surface(
        modifier = modifier.testTag(GLOBAL_SEARCH_RESULTS_TAG),
        shape = shape, tonalElevation = 3.dp, shadowElevation = 8.dp,
    ) {
        // Height is capped at 560 dp.
        Column(
            modifier = Modifier.padding(8.dp).heightIn(max = 560.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (withField) {
                val focus = remember { FocusRequester() }
                SearchField(vm, s, Modifier.fillMaxWidth().focusRequester(focus), onFocus = {})
                // Keyed on Unit, so focus is requested once each time the panel enters
                // composition.
                LaunchedEffect(Unit) { focus.requestFocus() }
            }
            ScopeRow(vm, s)
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            if (s.text.isNotBlank()) {
                // System and Contacts have their own views; Project and every other scope fall to
                // the message results.
                when (s.scope) {
                    SearchScope.System -> SystemResults(vm, s)
                    SearchScope.Contacts -> ContactResults(vm, s)
                    else -> MessageResults(vm, s, runner)
                }
            } else {
                // With blank text no results are shown, so the actions are cleared. Arrows then
                // stay at -1 and Enter falls back to apply instead of running stale actions.
                s.actions = emptyList()
            }
            // Keyboard hint, shown only off Android, like the shortcut label in the field.
            if (currentPlatform() != Platform.Android) {
                Text(
                    "↑ ↓ escolher · Enter abrir · Tab muda onde buscar · Esc fecha",
                    modifier = Modifier.padding(start = 8.dp, top = 6.dp, bottom = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** Select de escopo: "Buscar em" + um FilterChip por escopo (label dinâmico no projeto). */
@Composable
private fun ScopeRow(vm: MainViewModel, s: SearchState) {
    // Looked up once per composition and used for both the Project chip's label and its enabled
    // state.
    val project = projectScope(vm)
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Buscar em", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium)
        SearchScope.entries.forEach { sc ->
            val label = if (sc == SearchScope.Project) project?.where ?: "Projeto" else sc.label
            val on = s.scope == sc
            val enabled = sc != SearchScope.Project || project != null
            FilterChip(
                selected = on,
                onClick = { s.choose(sc) },
                label = {
                    Text(label, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                enabled = enabled,
                modifier = Modifier.testTag(searchScopeTag(sc)),
                colors = toggleChipColors(),
                border = toggleChipBorder(on),
            )
        }
    }
}

/** Distância vertical do popup em relação ao topo da barra, em pixels. */
@Composable
private fun popupOffset(): Int = with(LocalDensity.current) { POPUP_OFFSET.dp.roundToPx() }
