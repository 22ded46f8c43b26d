/*
 * Saves an AI credential draft through the app API and hands the stored credential's id to
 * onSaved.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState
import br.com.pritetec.inbox.api.AiCredential
import br.com.pritetec.inbox.api.saveAiCredential

private suspend fun saveCredentialDraft(
    onSaved: (Long?) -> Unit,
    vm: AdminViewModel,
    key: AiCredential?,
    draftState: MutableState<KeyDraft>,
) {
    // A null key creates a new credential: its id goes as null, and toInput is told the key is new
    // and given vm::canEditProject.
    val saved = vm.app.api.saveAiCredential(
        key?.id,
        draftState.value.toInput(key == null, vm::canEditProject),
    )
    onSaved(saved.id)
}
