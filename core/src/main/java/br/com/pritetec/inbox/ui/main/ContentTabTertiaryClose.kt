package br.com.pritetec.inbox.ui.main

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isTertiaryPressed

/**
 * Close an open compose tab on the **middle-click** of its tab chip.
 *
 * Watches every pointer event until the pointer input is cancelled; a press with the
 * tertiary button down calls [onClose].
 */
internal suspend fun AwaitPointerEventScope.awaitTertiaryPressClose(onClose: () -> Unit) {
    while (true) {
        val event = awaitPointerEvent()
        // Only a press event with the middle button down counts, so moving or releasing the
        // pointer never closes the tab.
        if (event.type == PointerEventType.Press && event.buttons.isTertiaryPressed) {
            onClose()
        }
    }
}
