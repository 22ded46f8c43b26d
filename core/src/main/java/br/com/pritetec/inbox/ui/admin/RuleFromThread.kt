@file:JvmName("RuleDraftsKt")

package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.ui.main.MainViewModel
import br.com.pritetec.inbox.ui.main.ToolKind

/** A conversa aberta vira rascunho de regra, a partir da última mensagem recebida. */
fun MainViewModel.createRuleFromOpenThread() {
    val detail = reader.value.detail ?: return
    // Prefers the last incoming message, so the sender is the other party. Otherwise it uses the
    // last message of any direction.
    val last = detail.messages.lastOrNull { it.direction == "in" } ?: detail.messages.lastOrNull()
    openTool(ToolKind.Admin, AdminTarget(tab = AdminTarget.RULES, ruleDraft = RuleDrafts.fromMessage(detail.thread, last)))
}
