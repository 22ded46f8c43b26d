/*
 * Runs a user search for a conversation with the current query text and publishes the candidates
 * into shared Compose state, setting the busy flag around the request.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.runtime.MutableState

import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.ProjectUserProfile
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.UserCandidate
import br.com.pritetec.inbox.api.searchProjectUsers

internal suspend fun searchUsers(
    busy: MutableState<Boolean>,
    vm: MainViewModel,
    t: ThreadSummary,
    query: MutableState<String>,
    results: MutableState<List<UserCandidate>>,
    preview: MutableState<ProjectUserProfile?>,
    error: MutableState<String?>,
) {
    busy.value = true
    // The query is trimmed before sending. On success the preview is reset to null and the error
    // cleared. On failure the old results and preview stay, and only the error is set.
    runCatching { vm.app.api.searchProjectUsers(t.id, query.value.trim()) }
        .onSuccess { results.value = it; preview.value = null; error.value = null }
        .onFailure { error.value = ErrorMessages.forReading(it) }
    busy.value = false
}
