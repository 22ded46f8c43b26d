package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState
import br.com.pritetec.inbox.api.AuditPage
import br.com.pritetec.inbox.api.auditReplies

/** "More" — the next slice of the current selection before `before`, appended to the page;
 *  user list untouched. */
internal suspend fun AdminViewModel.loadMoreAuditPage(
    before: Long,
    project: MutableState<Long?>,
    user: MutableState<Long?>,
    page: MutableState<AuditPage>,
) {
    val more = app.api.auditReplies(project.value, user.value, before)
    // Earlier rows are kept, and nextBefore comes from the newest slice, so the next "More"
    // continues past it.
    page.value = page.value.copy(items = page.value.items + more.items, nextBefore = more.nextBefore)
}
