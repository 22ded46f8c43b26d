package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.MailRule

/**
 * Destino de navegação dentro do admin: aba a abrir e, opcionalmente, conta, projeto ou rascunho a pré-carregar.
 */
data class AdminTarget(
    val tab: Int = 0,
    val accountId: Long? = null,
    val projectId: Long? = null,
    val templateDraft: TemplateDraft? = null,
    /** Rascunho de regra a abrir já preenchido. */
    val ruleDraft: MailRule? = null,
) {
    /**
     * Tab numbers run consecutively from 0, and the default tab 0 is ACCOUNTS. Renumbering changes
     * which tab every stored or passed target opens.
     */
    companion object {
        const val ACCOUNTS = 0
        const val PROJECTS = 1
        const val CATEGORIES = 2
        const val SIGNATURES = 3
        const val TEMPLATES = 4
        const val AI = 5
        const val BLOCKS = 6
        const val USERS = 7
        const val AUDIT = 8
        const val CONTACTS = 9
        const val RULES = 10
    }
}
