/*
 * Deletes an AI credential through the app API, and only after that call returns reports null
 * through onSaved.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.AiCredential
import br.com.pritetec.inbox.api.deleteAiCredential

private suspend fun deleteCredentialKey(
    vm: AdminViewModel,
    key: AiCredential,
    onSaved: (Long?) -> Unit,
) {
    vm.app.api.deleteAiCredential(key.id)
    onSaved(null)
}
