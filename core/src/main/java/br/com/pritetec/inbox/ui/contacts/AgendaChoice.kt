package br.com.pritetec.inbox.ui.contacts

/**
 * Uma opção do seletor de agenda: [scope] diz onde a agenda mora
 * (`user`/`account`/`project`); [projectId]/[accountId] dizem a qual
 * projeto/conta a opção se refere, quando for o caso.
 */
data class AgendaChoice(
    val scope: String,
    val label: String,
    val projectId: Long? = null,
    val accountId: Long? = null,
)
