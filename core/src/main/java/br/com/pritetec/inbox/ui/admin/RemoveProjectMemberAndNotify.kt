/*
 * Removes a member from a project by user id through the API, and calls onDone only if that call
 * returns.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.ProjectMember
import br.com.pritetec.inbox.api.removeProjectMember

internal suspend fun AdminViewModel.removeProjectMemberAndNotify(
    projectId: Long,
    member: ProjectMember,
    onDone: () -> Unit,
) {
    app.api.removeProjectMember(projectId, member.userId)
    onDone()
}
