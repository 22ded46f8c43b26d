package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.Category
import br.com.pritetec.inbox.api.MailLabel

/**
 * Tudo que o construtor de regras precisa para montar as escolhas e mostrar os nomes de rótulos
 * e categorias a partir dos ids.
 */
class RuleContext(
    val owners: List<RuleOwner>,
    val accounts: List<Account>,
    val labels: List<MailLabel>,
    val categories: List<Category>,
) {
    fun choices(owner: RuleOwner): RuleChoices = RuleOwners.choices(owner, accounts, labels, categories)

    /**
     * Each lookup scans its list; an unknown id yields null, and with duplicate ids the first
     * match wins.
     */
    fun names() = RuleNames(
        { id -> labels.firstOrNull { it.id == id }?.name },
        { id -> categories.firstOrNull { it.id == id }?.name },
    )
}
