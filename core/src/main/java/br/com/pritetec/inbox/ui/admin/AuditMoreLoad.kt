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
    page.value = mergeAudit(page.value, more)
}

/** A página já mostrada com a fatia [more] no fim; o cursor passa a ser o de [more]. */
internal fun mergeAudit(page: AuditPage, more: AuditPage): AuditPage =
    page.copy(items = page.items + more.items, nextBefore = more.nextBefore)
