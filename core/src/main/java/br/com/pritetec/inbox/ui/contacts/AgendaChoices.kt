package br.com.pritetec.inbox.ui.contacts

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.Project
import br.com.pritetec.inbox.data.can

/**
 * Monta as opções do seletor de agenda a partir da conta de contexto
 * e dos projetos (pra checar papel).
 *
 * - **projeto**: só se o projeto da conta está na lista E o cliente pode organizar.
 * - **usuário**: sempre — pessoal.
 * - **conta**: só se há conta e ela não tem projeto conhecido, ou se o cliente
 *   pode organizar o projeto dela.
 */
object AgendaChoices {
    fun of(account: Account?, projects: List<Project>): List<AgendaChoice> = buildList {
        // Null if there is no account, no projectId, or the id is missing from projects.
        val project = account?.projectId?.let { pid -> projects.find { it.id == pid } }
        if (project != null && project.can("organize")) {
            add(AgendaChoice("project", "Contatos do projeto ${project.name}", projectId = project.id))
        }
        // Always added, so the result is never empty.
        add(AgendaChoice("user", "Meus contatos (só eu vejo)"))
        // An unresolved project counts as null and keeps the account option; a known project needs
        // organize.
        if (account != null && (project == null || project.can("organize"))) {
            add(AgendaChoice("account", "Contatos da conta ${account.email}", accountId = account.id))
        }
    }
}
