/*
 * Sends the current and new password to the API, then empties all three fields, including the
 * unsent confirmation, and sets the done flag.
 */
package br.com.pritetec.inbox.ui

import androidx.compose.runtime.MutableState

import br.com.pritetec.inbox.api.changePassword
import br.com.pritetec.inbox.app.AppController

internal suspend fun changePasswordAction(
    app: AppController,
    currentState: MutableState<String>,
    nextState: MutableState<String>,
    againState: MutableState<String>,
    doneState: MutableState<Boolean>,
) {
    // If this call throws, the lines below never run, so the fields keep their input and done
    // stays unset.
    app.api.changePassword(currentState.value, nextState.value)
    // Sucesso: limpa os campos e marca a troca como concluida.
    currentState.value = ""
    nextState.value = ""
    againState.value = ""
    doneState.value = true
}
