package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState
import br.com.pritetec.inbox.api.AuditReply
import br.com.pritetec.inbox.api.auditReply

/** Fetch the full body of one listing row. */
internal suspend fun AdminViewModel.loadReplyFull(reply: AuditReply, full: MutableState<String?>) {
    // If the fetch throws, `full` keeps its previous value.
    full.value = app.api.auditReply(reply.id).text
}
