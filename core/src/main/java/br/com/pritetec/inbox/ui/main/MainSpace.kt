package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.Account

/**
 * Espaços da tela principal: "Projetos" reúne as contas ligadas a um projeto,
 * "Pessoal" as demais.
 */
enum class MainSpace(val title: String) {
    /**
     * Projects comes first, so it is the fallback whenever both spaces have accounts.
     */
    Projects("Projetos"),
    Personal("Pessoal");

    /** Se a conta pertence a este espaço: Projetos quando tem projeto, Pessoal quando não. */
    fun owns(a: Account): Boolean = (a.projectId != null) == (this == Projects)

    companion object {
        /** Os espaços com ao menos uma conta, na ordem do enum. */
        fun available(accounts: List<Account>): List<MainSpace> =
            entries.filter { s -> accounts.any { s.owns(it) } }

        /** A escolha, se ainda disponível; senão o primeiro espaço disponível. */
        fun current(accounts: List<Account>, chosen: MainSpace?): MainSpace? {
            val list = available(accounts)
            // A chosen space whose accounts are all gone falls back to the first available one;
            // with no accounts this is null.
            return if (chosen != null && chosen in list) chosen else list.firstOrNull()
        }

        /** Se alguma conta do espaço tem não lidas na caixa de entrada. */
        fun hasNew(accounts: List<Account>, space: MainSpace): Boolean =
            accounts.any { space.owns(it) && inboxUnread(it) > 0 }
    }
}
