/*
 * Fetches an AI draft for a thread, saves it in the store, and points the shown-id state at the
 * saved record.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.runtime.MutableState
import br.com.pritetec.inbox.api.aiDraft
import br.com.pritetec.inbox.data.AiResultStore
import br.com.pritetec.inbox.api.AiDraftTarget

private suspend fun saveAiDraft(
    store: AiResultStore,
    source: AiResultStore.Source,
    asked: String,
    plus: Boolean,
    vm: MainViewModel,
    threadId: Long,
    targetState: MutableState<AiDraftTarget>,
    shownIdState: MutableState<Long?>,
) {
    val text = vm.app.api.aiDraft(threadId, plus, asked, targetState.value)
    val saved = store.saveDraft(source, asked, plus, text)
    // This is set only after saveDraft returns, so the shown id refers to a draft that is already
    // stored.
    shownIdState.value = saved.id
}
