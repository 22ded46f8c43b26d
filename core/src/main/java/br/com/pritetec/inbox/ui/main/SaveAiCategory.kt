/*
 * Requests an AI category for a thread from the API, then stores it together with its source and
 * the asked text.
 */
package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.aiCategory
import br.com.pritetec.inbox.data.AiResultStore

private suspend fun saveAiCategory(
    store: AiResultStore,
    source: AiResultStore.Source,
    asked: String,
    vm: MainViewModel,
    threadId: Long,
) {
    store.saveCategory(source, asked, vm.app.api.aiCategory(threadId, asked))
}
