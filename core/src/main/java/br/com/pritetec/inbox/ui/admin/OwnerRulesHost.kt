package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.MailRule

/**
 * Ações do admin sobre as regras de um owner: escolher o owner, editar uma regra
 * e as ações da lista de regras.
 */
internal class OwnerRulesHost(
    /** Escolhe o owner cujas regras são exibidas. */
    val chooseOwner: (String?) -> Unit,
    /** Abre a edição da regra. */
    val edit: (MailRule?) -> Unit,
    val actions: RuleListActions,
    val error: String?,
)
