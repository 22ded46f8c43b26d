package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState
import br.com.pritetec.inbox.api.AuditReply
import br.com.pritetec.inbox.api.auditReply

/** Fetch the full body of one listing row from within the row. */
internal suspend fun AdminViewModel.loadReplyFullInRow(reply: AuditReply, full: MutableState<String?>) {
    // Replaces any earlier value; a failed fetch leaves `full` unchanged.
    full.value = app.api.auditReply(reply.id).text
}
