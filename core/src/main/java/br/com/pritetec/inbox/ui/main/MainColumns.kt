package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.data.PaneColumn
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.reader.ReaderPane

/**
 * Layout principal. Conforme a largura disponível:
 *
 *  • até `PHONE_MAX`: layout de celular, um cartão por vez e gaveta de pastas.
 *  • abaixo de `WIDE_LAYOUT_MIN` ou com `ListLayout.Single`: lista ou leitura, uma por vez.
 *  • caso contrário: lista e leitura empilhadas (`ListLayout.Stacked`) ou lado a lado.
 */
// Abaixo desta largura só cabe um painel entre as pastas e o painel lateral.
val WIDE_LAYOUT_MIN = 1100.dp
// Até esta largura a tela é tratada como celular.
val PHONE_MAX = 700.dp

@Composable
fun MainColumns(vm: MainViewModel, widths: ColumnWidths) {
    // Lê as preferências para recompor quando elas mudarem.
    vm.prefs.prefs.collectAsState().value
    val listLayout = ListLayout.of(vm.prefs)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val width = maxWidth
        // The two tests are independent. A window under 700dp is also single-pane, but the phone
        // check below takes precedence. At exactly 700dp the layout is phone; at 701dp it is not.
        val singlePane = width < WIDE_LAYOUT_MIN || listLayout == ListLayout.Single
        val phone = width <= PHONE_MAX

        // Publica no Screen o modo de layout resolvido.
        SideEffect {
            vm.screen.setSinglePane(singlePane)
            vm.screen.setPhone(phone)
        }

        if (phone) {
            PhoneLayout(vm)
            // Returning here skips the folder column and side panel entirely, because the phone
            // layout has neither.
            return@BoxWithConstraints
        }

        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            FolderColumn(vm, widths)

            // The weight gives this box whatever width remains after the folder column and side
            // panel are measured.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                when {
                    singlePane -> SingleLayout(vm)
                    listLayout == ListLayout.Stacked -> StackedLayout(vm)
                    else -> ListThenReader(vm, widths)
                }
            }

            SidePanel(vm, widths, width)
        }
    }
}

/** Lista redimensionável à esquerda e leitura ocupando o restante. */
@Composable
private fun ListThenReader(vm: MainViewModel, widths: ColumnWidths) {
    Row(Modifier.fillMaxSize()) {
        ResizablePane(widths, PaneColumn.List, ResizeEdge.End) { ListArea(vm) }
        ReaderArea(vm, Modifier.weight(1f).fillMaxHeight())
    }
}

/** Lista em cima (38% da altura) e leitura embaixo (62%), separadas por uma divisória. */
@Composable
private fun StackedLayout(vm: MainViewModel) {
    Column(Modifier.fillMaxSize()) {
        // The divider's height is taken first and the rest is split by weight. For example, 1000dp
        // minus a 1dp divider gives about 380dp for the list and 619dp for the reader.
        Box(Modifier.fillMaxWidth().weight(0.38f)) { ListArea(vm) }
        HorizontalDivider()
        ReaderArea(vm, Modifier.fillMaxWidth().weight(0.62f))
    }
}

/** Layout do celular: um cartão por vez, com a gaveta de pastas por cima. */
@Composable
private fun PhoneLayout(vm: MainViewModel) {
    Box(Modifier.fillMaxSize()) {
        SingleLayout(vm)
        // It is declared after the cards so the drawer draws over them.
        FolderDrawer(vm)
    }
}

/** Alterna o cabeçalho reduzido do leitor, persistido em `DeviceSettings.readerHeaderReduced`. */
@Composable
private fun ReaderHeaderToggle(vm: MainViewModel) {
    val reduced = vm.app.device.settings.collectAsState().value.readerHeaderReduced
    TextButton(
        onClick = { vm.app.device.setReaderHeaderReduced(!reduced) },
        modifier = Modifier.testTag(READER_HEADER_TOGGLE_TAG),
    ) {
        Text(
            if (reduced) "Expandir" else "Reduzir",
            Modifier.padding(end = 6.dp),
        )
        FaIcon(
            if (reduced) FaGlyph.ChevronDown else FaGlyph.ChevronUp, null,
        )
    }
}

/** Um cartão por vez: a lista enquanto nenhuma conversa está aberta, senão a leitura com barra de voltar. */
@Composable
private fun SingleLayout(vm: MainViewModel) {
    val reader by vm.reader.collectAsState()
    // With no open conversation, only the list is shown, with no back bar or sheet.
    if (reader.threadId == null) {
        ListArea(vm)
        return
    }
    val phone by vm.screen.phone.collectAsState()
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = vm::closeThread) {
                    // The Esc hint is left out on phones.
                    FaIcon(FaGlyph.ArrowLeft, null); Text(if (phone) "Voltar à lista" else "Voltar à lista (Esc)",
                        modifier = Modifier.padding(start = 6.dp))
                }
                Spacer(Modifier.weight(1f))
                ReaderHeaderToggle(vm)
                // no celular o painel abre por um botão próprio.
                if (phone) PhonePanelButton(vm)
            }
            HorizontalDivider()
            ReaderArea(vm, Modifier.fillMaxWidth().weight(1f))
        }
        if (phone) {
            // The sheet comes after the column in the Box, so it overlays the reader.
            PhonePanelSheet(vm, reader.threadId) {
                RightPanel(vm, phone = true, afterInsert = { vm.screen.setPanelOpen(false) })
            }
        }
    }
}

/** Área da lista de conversas; recebe o foco quando o Screen pede. */
@Composable
private fun ListArea(vm: MainViewModel) {
    val focus = remember { FocusRequester() }
    // Keyed on vm, the collector restarts only when the view model changes.
    LaunchedEffect(vm) {
        vm.screen.requests.collect { event ->
            if (event == UiRequest.FocusList) focus.requestFocus()
        }
    }
    // The focusRequester must come before focusable, so that requestFocus reaches this area.
    AreaBox(vm, FontArea.List, Modifier.fillMaxSize().focusRequester(focus).focusable()) {
        ThreadList(vm)
    }
}

/** Área de leitura da conversa aberta. */
@Composable
private fun ReaderArea(vm: MainViewModel, modifier: Modifier) {
    AreaBox(vm, FontArea.Content, modifier.testTag(READER_PANE_TAG)) { ReaderPane(vm) }
}

/** Tag de teste do painel de leitura. */
const val READER_PANE_TAG = "pane-reader"

/**
 * Test tag of the reader header toggle.
 */
const val READER_HEADER_TOGGLE_TAG = "reader-header-toggle"
