package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.data.PaneColumn
import br.com.pritetec.inbox.ui.composer.ComposerViewModel

@Composable
fun EditorTabContent(vm: MainViewModel, c: ComposerViewModel, widths: ColumnWidths) {
    val phone by vm.screen.phone.collectAsState()
    val openPanel: (() -> Unit)? = if (phone) {
        // Remembered per vm so every recomposition passes the same lambda instance instead of a
        // new one.
        remember(vm) { { vm.screen.setPanelOpen(true) } }
    } else null
    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            // Weight 1 gives the content whatever width the resizable side pane leaves.
            AreaBox(vm, FontArea.Content, Modifier.weight(1f).fillMaxHeight()) {
                ContentHost(c)
                if (phone) FloatingPanelButton(openPanel)
            }
            // Exactly one of this pane or the phone sheet below exists, so AiPaneContent is never
            // shown twice.
            if (!phone) {
                ResizablePane(widths, PaneColumn.Side, ResizeEdge.Start) {
                    AiPaneContent(vm, c)
                }
            }
        }
        // In phone mode the side pane is replaced by a panel sheet.
        if (phone) {
            PhonePanelSheet(vm, c) { AiPaneContent(vm, c) }
        }
    }
}
