/*
 * Runs a confirmed revoke with the entered password, shows a matching notice, then closes with
 * true.
 */
package br.com.pritetec.inbox.ui

import androidx.compose.runtime.MutableState

import br.com.pritetec.inbox.api.revokeDevice
import br.com.pritetec.inbox.api.revokeOtherDevices
import br.com.pritetec.inbox.app.AppController

internal suspend fun revokeConfirmAction(
    ask: RevokeAsk,
    app: AppController,
    onClose: (Boolean) -> Unit,
    passwordState: MutableState<String>,
) {
    // ask.id is a val, so this check and the one choosing the notice always agree.
    if (ask.id != null) {
        app.api.revokeDevice(ask.id, passwordState.value)
    } else {
        app.api.revokeOtherDevices(passwordState.value)
    }
    app.notify(
        if (ask.id != null) {
            "Aparelho desconectado."
        } else {
            "Os outros aparelhos foram desconectados."
        },
    )
    // Reached only if the API call returns; a thrown error skips both the notice and the close.
    onClose(true)
}
