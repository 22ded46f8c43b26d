/*
 * Runs the API's test on a stored AI credential and reports either a confirmation or the returned
 * error text through onMessage.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.AiCredential
import br.com.pritetec.inbox.api.testAiCredential

private suspend fun testCredentialKey(
    vm: AdminViewModel,
    key: AiCredential,
    onMessage: (String) -> Unit,
) {
    val r = vm.app.api.testAiCredential(key.id)
    onMessage(if (r.ok) "A chave respondeu: está funcionando." else "Falhou: ${r.error}")
}
