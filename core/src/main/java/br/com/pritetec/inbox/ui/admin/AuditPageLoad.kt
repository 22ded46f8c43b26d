package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState
import br.com.pritetec.inbox.api.AuditPage
import br.com.pritetec.inbox.api.AuditUser
import br.com.pritetec.inbox.api.auditReplies

/** Load (or reload) the audit page for the current toolbar state: replace the page with a
 *  fresh first slice, and refresh the user filter list only when no user is selected. */
internal suspend fun AdminViewModel.loadAuditPage(
    project: MutableState<Long?>,
    user: MutableState<Long?>,
    page: MutableState<AuditPage>,
    users: MutableState<List<AuditUser>>,
) {
    // A null `before` asks for the first slice, so any earlier "More" rows are dropped.
    val result = app.api.auditReplies(project.value, user.value, null)
    page.value = result
    // With a user selected, the page's users come from the filtered query, so the full filter list
    // is kept.
    if (user.value == null) users.value = page.value.users
}
