/*
 * Updates a project member's role and permissions through the API, then calls onDone.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState
import br.com.pritetec.inbox.api.MemberInput
import br.com.pritetec.inbox.api.ProjectMember
import br.com.pritetec.inbox.api.setProjectMember

internal suspend fun AdminViewModel.setProjectMemberPerms(
    projectId: Long,
    member: ProjectMember,
    onDone: () -> Unit,
    permsState: MutableState<MemberPerms>,
) {
    // The member is identified by user id, so MemberInput carries only the role and permissions,
    // with no email.
    app.api.setProjectMember(
        projectId,
        member.userId,
        MemberInput(permsState.value.role, permsState.value.perms),
    )
    onDone()
}
