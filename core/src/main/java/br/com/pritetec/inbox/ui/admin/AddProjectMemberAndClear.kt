/*
 * Adds a member to a project through the API, using the shared role, permission and email state.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState
import br.com.pritetec.inbox.api.MemberInput
import br.com.pritetec.inbox.api.addProjectMember

internal suspend fun AdminViewModel.addProjectMemberAndClear(
    projectId: Long,
    onDone: () -> Unit,
    permsState: MutableState<MemberPerms>,
    emailState: MutableState<String>,
) {
    app.api.addProjectMember(
        projectId,
        MemberInput(
            permsState.value.role,
            permsState.value.perms,
            emailState.value.trim(),
        ),
    )
    // This runs only if the API call returns without throwing, so a failed add keeps the typed
    // email.
    emailState.value = ""
    onDone()
}
