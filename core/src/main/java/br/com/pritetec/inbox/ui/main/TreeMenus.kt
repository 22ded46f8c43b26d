package br.com.pritetec.inbox.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput

import br.com.pritetec.inbox.data.NotifyAccounts
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon

/** Runs [action] on a secondary (right) button press, ignoring the pointer position. */
internal fun Modifier.onSecondaryPress(action: () -> Unit): Modifier = onSecondaryPressAt { action() }

/**
 * Runs [action] on a secondary (right) button press, passing the position of the first pointer
 * change (or [Offset.Zero] when there is none).
 */
internal fun Modifier.onSecondaryPressAt(action: (Offset) -> Unit): Modifier = composed {
    // Keeps the registered handler pointed at the latest `action` without re-registering it.
    val current = rememberUpdatedState(action)
    // The State holder stays the same across recompositions, so the handler is built once and
    // reads the latest action at each press.
    val secondary = remember(current) {
        PointerInputEventHandler {
            awaitPointerEventScope {
                // Loops until the pointer input coroutine is cancelled.
                while (true) {
                    val event = awaitPointerEvent()
                    // Only presses with the secondary button held act; other events are read but
                    // not consumed, so other handlers still see them.
                    if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                        val change = event.changes.firstOrNull()
                        current.value(change?.position ?: Offset.Zero)
                    }
                }
            }
        }
    }
    // Keyed on Unit so the pointer input block is registered once.
    pointerInput(Unit, secondary)
}

/**
 * Context-menu entries opening the account settings when [accountId] is given, and the project
 * settings when [projectId] is given and the project can be edited.
 */
@Composable
internal fun SettingsMenuItems(vm: MainViewModel, accountId: Long?, projectId: Long?, close: () -> Unit) {
    if (accountId != null) {
        CompactMenuItem(
            label = { Text("Configurações da conta…") },
            onClick = { close(); vm.openAccountSettings(accountId) },
            icon = { FaIcon(FaGlyph.Gear, null) }
        )
    }
    if (projectId != null && vm.canEditProject(projectId)) {
        CompactMenuItem(
            label = { Text("Configurações do projeto…") },
            onClick = { close(); vm.openProjectSettings(projectId) },
            icon = { FaIcon(FaGlyph.Building, null) }
        )
    }
}

/** Toggles notifications for [ids]; it shows as checked only when all of them are on. */
@Composable
internal fun NotifyMenuItem(tree: FolderTree, ids: List<Long>, close: () -> Unit) {
    val prefs = tree.vm.prefs
    // An empty ids list counts as all on, so the item shows checked and a click passes false.
    val on = ids.all { NotifyAccounts.isOn(prefs, it) }
    // A click passes the negation of on together with the ids of every current account, read at
    // click time.
    CompactMenuItem(
        label = { Text("Avisar de e-mails novos") },
        onClick = {
            close()
            val all = tree.vm.app.accounts.value.map { it.id }
            NotifyAccounts.set(prefs, all, ids, !on)
        },
        icon = { FaIcon(if (on) FaGlyph.SquareCheck else FaGlyph.Square, null) }
    )
}
