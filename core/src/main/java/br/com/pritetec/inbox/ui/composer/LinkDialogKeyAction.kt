/*
 * Link dialog key handler: Enter runs linkDialogApply with the held target, callback and states,
 * as LinkDialogApplyAction does.
 */
package br.com.pritetec.inbox.ui.composer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class LinkDialogKeyAction(
    private val target: FormatTarget,
    private val onClose: () -> Unit,
    private val urlState: MutableState<String>,
    private val labelState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only Enter's key-down counts, so one press applies once; true consumes it, and any other
        // event falls through with false.
        if (e.type == KeyEventType.KeyDown && e.key == Key.Enter) {
            linkDialogApply(target, onClose, urlState, labelState, errorState); return true
        }
        return false
    }
}
