/*
 * Suspends while fetching the AI catalog, then replaces the held state; if the call throws, the
 * old value stays.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState

import br.com.pritetec.inbox.api.AiCatalog
import br.com.pritetec.inbox.api.aiCatalog

suspend fun aiPaneCatalogLoad(vm: AdminViewModel, catalog: MutableState<AiCatalog?>) {
    catalog.value = vm.app.api.aiCatalog()
}
