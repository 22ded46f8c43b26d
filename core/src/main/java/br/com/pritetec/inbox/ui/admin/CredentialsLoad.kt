/*
 * Suspends while fetching the key list, then replaces the whole list; if the call throws, the old
 * list stays.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState

import br.com.pritetec.inbox.api.AiCredential
import br.com.pritetec.inbox.api.aiCredentials

suspend fun credentialsLoad(vm: AdminViewModel, list: MutableState<List<AiCredential>>) {
    list.value = vm.app.api.aiCredentials()
}
