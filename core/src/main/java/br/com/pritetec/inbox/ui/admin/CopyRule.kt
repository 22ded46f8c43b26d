package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.MailRule
import br.com.pritetec.inbox.api.createRule
import br.com.pritetec.inbox.api.toInput

/** Cria uma nova regra com a definição de [rule] e o nome marcado como cópia. */
internal suspend fun copyRule(api: ApiClient, rule: MailRule): MailRule =
    api.createRule(rule.toInput().copy(name = "${rule.name} (cópia)"))
