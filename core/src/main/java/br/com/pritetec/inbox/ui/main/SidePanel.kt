package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.data.PaneColumn
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.withShortcut
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.theme.paneBackground

// Fração máxima da janela ocupada pelo painel lateral no modo maximizado.
private const val SIDE_MAX_WINDOW_FRACTION = 0.5f

/**
 * Abre o painel lateral e solicita a alternância entre o modo máx. e o restaurado.
 */
internal fun MainViewModel.toggleRightPanelSize() {
    // Expandir implica "aberto".
    app.device.setSidePanelOpen(true)
    // Opens first so the panel is present when the size toggle is handled.
    sideSize.request()
}

/**
 * Coluna lateral (SIDE): aberta, mostra o painel redimensionável; fechada, mostra só o
 * rail de ícones.
 */
@Composable
fun SidePanel(vm: MainViewModel, widths: ColumnWidths, windowWidth: Dp) {
    val settings by vm.app.device.settings.collectAsState()
    val side = PaneColumn.Side
    // Largura atual da janela num State lido somente na hora do toggle.
    val windowWidthState = rememberUpdatedState(windowWidth)
    // Alterna entre maximizado (até metade da janela, limitado aos pisos/teto da coluna) e
    // restaurado.
    val toggleSize = remember(windowWidthState, widths) {
        {
            // Example: an 800 dp window gives 400; the result is then capped at side.max and
            // raised to side.min if half the window is narrower than the column's floor.
            val maxDp = minOf(side.max.toFloat(), windowWidthState.value.value * SIDE_MAX_WINDOW_FRACTION)
                .coerceAtLeast(side.min.toFloat())
            widths.toggleMaximized(side, maxDp)
        }
    }
    // Pedidos externos de alternância do tamanho.
    LaunchedEffect(vm, widths) {
        vm.sideSize.requests.collect { toggleSize() }
    }

    val paneFocusRequester = remember { FocusRequester() }
    var focusPaneRequest by remember {
        mutableStateOf(0)
    }
    // Ciclo do atalho: abre o painel fechado; aberto, alterna o tamanho; já maximizado,
    // restaura, fecha e devolve o foco à lista.
    LaunchedEffect(vm, widths) {
        // Opening sets sidePanelOpen directly; in the maximized branch, toggleSize runs before
        // closing so the panel reopens at its restored size.
        vm.sideSize.cycles.collect {
            // Reads the flow's current value instead of the collected state, so a toggle issued
            // just before is seen without waiting for recomposition.
            if (!vm.app.device.settings.value.sidePanelOpen) {
                vm.app.device.setSidePanelOpen(true)
            } else if (widths.isMaximized(side)) {
                toggleSize()
                vm.app.device.setSidePanelOpen(false)
                vm.screen.focusArea(FontArea.List)
                vm.screen.request(UiRequest.FocusList)
                // Skips the increment below so focus goes to the list, not the now-hidden pane.
                return@collect
            } else {
                toggleSize()
            }
            // Changing this key reruns the focus effect even when the panel was already open.
            focusPaneRequest++
        }
    }
    // Also keyed on sidePanelOpen because the open flag may arrive after the counter changes; the
    // zero check skips the first composition.
    LaunchedEffect(focusPaneRequest, settings.sidePanelOpen) {
        if (focusPaneRequest != 0 && settings.sidePanelOpen) {
            // Espera um frame para o painel estar na árvore antes de pedir o foco.
            withFrameNanos {}
            // Throws if the requester is not attached yet, so a missed focus is dropped rather
            // than crashing the collector.
            try {
                paneFocusRequester.requestFocus()
            } catch (_: Throwable) {
                // requester ainda não anexado → ignora
            }
        }
    }
    if (settings.sidePanelOpen) {
        val sideSize = PanelSize(
            maximized = widths.isMaximized(side),
            toggle = toggleSize,
        )
        ResizablePane(widths, side, ResizeEdge.Start) {
            AreaBox(
                vm,
                FontArea.Side,
                Modifier
                    .fillMaxSize()
                    .background(
                        MaterialTheme.colorScheme.paneBackground
                    ),
            ) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .focusRequester(paneFocusRequester)
                        .focusGroup(),
                ) {
                    RightPanel(vm, sideSize)
                }
            }
        }
    } else {
        // Painel fechado: divisor + rail de ícones.
        Row(
            Modifier
                .fillMaxHeight()
            ,
        ) {
            VerticalDivider()
            AreaBox(
                vm,
                FontArea.Side,
                Modifier
                    .fillMaxHeight()
                    .background(
                        MaterialTheme.colorScheme.paneBackground
                    ),
            ) { SideRail(vm) }
        }
    }
}

/** Tag de teste do rail lateral. */
internal const val SIDE_RAIL_TAG = "side-rail"

/**
 * Rail de ícones mostrado com o painel fechado: botão de abrir o painel e um botão por aba.
 */
@Composable
private fun SideRail(vm: MainViewModel) {
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(IntrinsicSize.Max)
            .padding(4.dp)
            .testTag(SIDE_RAIL_TAG),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconAction(
            FaGlyph.ChevronsLeft,
            withShortcut("Abrir o painel", ShortcutAction.ToggleSidePanel),
            onClick = { vm.toggleRightPanel() },
        )
        HorizontalDivider(Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
        // One button per SideTab entry, in declaration order.
        SideTab.entries.forEach { tab ->
            IconAction(tab.icon, tab.label) { vm.setRightTab(tab.key) }
        }
    }
}
