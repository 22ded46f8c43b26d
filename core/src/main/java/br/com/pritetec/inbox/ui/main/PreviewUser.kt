/*
 * Loads the profile of one user candidate for a conversation into preview state, setting the busy
 * flag around the call and reporting failures through error state.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.runtime.MutableState

import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.ProjectUserProfile
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.UserCandidate
import br.com.pritetec.inbox.api.previewProjectUser

internal suspend fun previewUser(
    busy: MutableState<Boolean>,
    vm: MainViewModel,
    t: ThreadSummary,
    u: UserCandidate,
    preview: MutableState<ProjectUserProfile?>,
    error: MutableState<String?>,
) {
    busy.value = true
    // A failure leaves the previous preview in place; only success replaces it and clears the
    // error.
    runCatching { vm.app.api.previewProjectUser(t.id, u.id) }
        .onSuccess { preview.value = it; error.value = null }
        .onFailure { error.value = ErrorMessages.forReading(it) }
    busy.value = false
}
