/*
 * Turns a rule on or off by sending an update built from its definition.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.MailRule
import br.com.pritetec.inbox.api.toInput
import br.com.pritetec.inbox.api.updateRule

internal suspend fun setRuleEnabled(api: ApiClient, rule: MailRule, on: Boolean) {
    // The input comes from rule with only enabled replaced by on.
    api.updateRule(rule.id, rule.toInput().copy(enabled = on))
}
