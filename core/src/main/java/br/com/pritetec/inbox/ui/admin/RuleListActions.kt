package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.MailRule

/** Ações da lista de regras, que ela devolve ao dono. */
class RuleListActions(
    val toggle: (MailRule, Boolean) -> Unit,
    val move: (List<MailRule>, Int, Int) -> Unit,
    val duplicate: (MailRule) -> Unit,
    val delete: (MailRule) -> Unit,
)
