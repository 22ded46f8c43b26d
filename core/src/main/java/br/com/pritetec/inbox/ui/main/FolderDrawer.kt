/*
 * Shows the folder overlay and keeps it in step with the view model's `foldersOpen` flag. The
 * scrim fades in and out with that flag and clears it when tapped. The pane never leaves
 * composition and only animates its horizontal offset. A change of `selection` in the list state
 * also clears the flag, so the drawer closes whenever the selection changes.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.ui.theme.paneBackground

/** Folder overlay — a scrim dims the list and the folder pane slides in from
 *  the left. Picking a folder closes it again. */
const val FOLDER_DRAWER_TAG = "folder-drawer"

/**
 * Alpha applied to black, giving a 32% dark tint over the list.
 */
private const val SCRIM = 0.32f
/**
 * Share of the available width given to the pane, capped at 360dp below: a 400dp screen gives
 * 344dp, while a 500dp screen gives 430dp, capped to 360dp.
 */
private const val DRAWER_SHARE = 0.86f

@Composable
fun FolderDrawer(vm: MainViewModel) {
    val open by vm.screen.foldersOpen.collectAsState()
    // The effect below is keyed on this value, so it restarts on every change. It also runs on
    // first composition, which starts the drawer closed.
    val selection = vm.list.collectAsState().value.selection

    // A new selection dismisses the overlay.
    LaunchedEffect(selection) { vm.screen.setFoldersOpen(false) }

    // The scrim leaves composition after fading out, so it cannot catch taps while closed.
    AnimatedVisibility(open, enter = fadeIn(), exit = fadeOut()) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = SCRIM))
                .clickable(remember { MutableInteractionSource() }, null) {
                    vm.screen.setFoldersOpen(false)
                },
        )
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val width = (maxWidth * DRAWER_SHARE).coerceAtMost(360.dp)
        // The extra 16dp pushes the pane fully past the left edge: with a width of 344dp, the
        // closed offset is -360dp.
        val x by animateDpAsState(if (open) 0.dp else -width - 16.dp)
        // While closed the pane stays composed, slid off past the left edge.
        Surface(
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = if (open) 8.dp else 0.dp,
            modifier = Modifier
                .offset(x = x)
                .width(width)
                .fillMaxHeight()
                .testTag(FOLDER_DRAWER_TAG),
        ) {
            AreaBox(
                vm = vm,
                area = FontArea.Folders,
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.paneBackground),
            ) {
                Column(Modifier.fillMaxSize()) {
                    ViewBar(vm, Modifier.padding(start = 6.dp, top = 6.dp))
                    FolderPane(vm)
                }
            }
        }
    }
}
