/*
 * Wraps the link dialog's apply step as a no-argument function that passes its target, close
 * callback and url, label and error states to linkDialogApply.
 */
package br.com.pritetec.inbox.ui.composer

import androidx.compose.runtime.MutableState

internal class LinkDialogApplyAction(
    private val target: FormatTarget,
    private val onClose: () -> Unit,
    private val urlState: MutableState<String>,
    private val labelState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        linkDialogApply(target, onClose, urlState, labelState, errorState)
    }
}
