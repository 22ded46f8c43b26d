/*
 * Deletes one rule on the server; removeAndReload calls it inside rulesCall.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.MailRule
import br.com.pritetec.inbox.api.deleteRule

/** Remove a regra no servidor. */
internal suspend fun removeRule(api: ApiClient, rule: MailRule) {
    // Only the rule's id is sent.
    api.deleteRule(rule.id)
}
