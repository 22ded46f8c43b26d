/*
 * Shows a full-screen side panel on phones, opened by a chevron button and closed by its own close
 * button, the system back action or a change of owner. The button and the sheet share one flag,
 * `vm.screen.panelOpen`, which the button sets to true and the sheet reads and sets to false. The
 * sheet slides in over the screen and shows a close row above the caller's content.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.SystemBack
import br.com.pritetec.inbox.ui.theme.paneBackground

/**
 * These tags let UI tests find the open button, the sheet and its close button.
 */
const val PHONE_PANEL_BUTTON_TAG = "phone-panel-button"
const val PHONE_PANEL_TAG = "phone-panel"
const val PHONE_PANEL_CLOSE_TAG = "phone-panel-close"

@Composable
fun PhonePanelButton(vm: MainViewModel) {
    Box(Modifier.testTag(PHONE_PANEL_BUTTON_TAG)) {
        IconAction(
            FaGlyph.ChevronsLeft,
            "Abrir o painel (contato, usuário, respostas prontas, IA)",
            onClick = { vm.screen.setPanelOpen(true) },
        )
    }
}

@Composable
fun PhonePanelSheet(vm: MainViewModel, owner: Any?, content: @Composable () -> Unit) {
    // Collecting the StateFlow means a change to the flag recomposes the sheet, which starts the
    // slide animation.
    val open by vm.screen.panelOpen.collectAsState()

    // Close the panel whenever the owner changes or leaves the composition.
    DisposableEffect(owner) { onDispose { vm.screen.setPanelOpen(false) } }

    // The back handler gets the current open flag, and its action only clears the flag.
    SystemBack.Register(open) { vm.screen.setPanelOpen(false) }

    // Passing the full width as the offset makes the sheet enter from, and leave through, the
    // right edge.
    AnimatedVisibility(visible = open, enter = slideInHorizontally { it }, exit = slideOutHorizontally { it }) {
        Surface(
            modifier = Modifier.fillMaxSize().testTag(PHONE_PANEL_TAG),
            color = MaterialTheme.colorScheme.surface,
        ) {
            // The panel body uses the Side font area and the pane background, drawn inside the
            // Surface.
            AreaBox(
                vm,
                FontArea.Side,
                Modifier.fillMaxSize().background(MaterialTheme.colorScheme.paneBackground),
            ) {
                Column(Modifier.fillMaxSize()) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextButton(
                            onClick = { vm.screen.setPanelOpen(false) },
                            modifier = Modifier.testTag(PHONE_PANEL_CLOSE_TAG),
                        ) { Text("✕  Fechar") }
                    }
                    HorizontalDivider()
                    // Caller content sits below the header row and divider, and is composed only
                    // while the sheet is visible or animating.
                    content()
                }
            }
        }
    }
}
