/*
 * Fetches the current rule list through the view model's app API client.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.MailRule
import br.com.pritetec.inbox.api.rules

internal suspend fun fetchRules(vm: AdminViewModel): List<MailRule> =
    vm.app.api.rules()
