/*
 * Sends a new rule order to the server as a list of ids.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.MailRule
import br.com.pritetec.inbox.api.reorderRules

private suspend fun reorderRuleList(api: ApiClient, order: List<MailRule>) {
    // Ids go out in the same order as the list.
    api.reorderRules(order.map { it.id })
}
