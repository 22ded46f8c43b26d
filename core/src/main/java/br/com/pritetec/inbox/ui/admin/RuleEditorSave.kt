package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.MailRule
import br.com.pritetec.inbox.api.RuleInput
import br.com.pritetec.inbox.api.createRule
import br.com.pritetec.inbox.api.updateRule

/** Regra nova (id 0) é criada; as demais são atualizadas pelo id. */
suspend fun saveRuleRequest(
    rule: MailRule,
    vm: AdminViewModel,
    input: RuleInput,
): MailRule =
    if (rule.id == 0L) vm.app.api.createRule(input) else vm.app.api.updateRule(rule.id, input)
