package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.Category
import br.com.pritetec.inbox.api.MailLabel
import br.com.pritetec.inbox.api.Project
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.data.can

/**
 * Responsáveis pelos filtros: projetos e contas, e o que cada um pode
 * oferecer no formulário. Cada responsável diz se o usuário pode mudar
 * os seus filtros.
 */
object RuleOwners {
    /** Um responsável por projeto, depois um por conta. */
    fun list(
        app: AppController,
        projects: List<Project>,
        accounts: List<Account>
    ): List<RuleOwner> =
        projects.map {
            // Project owners carry no account id. Account owners below carry no project id, and
            // their permission is checked on the account's project.
            RuleOwner("project", null, it.id, "Projeto ${it.name}", app.can(it.id, "rules"))
        } +
            accounts.map {
                RuleOwner(
                    "account",
                    it.id,
                    null,
                    "Conta ${it.email}",
                    app.can(it.projectId, "rules")
                )
            }

    /** As contas que valem para o responsável. */
    fun accountsOf(owner: RuleOwner, accounts: List<Account>): List<Account> =
        if (owner.scope == "project") accounts.filter { it.projectId == owner.projectId }
        else accounts.filter { it.id == owner.accountId }

    /**
     * O projeto do filtro, se o catálogo já o conhece. Filtro de conta deriva
     * o projeto da conta.
     */
    fun projectOf(owner: RuleOwner, accounts: List<Account>): Long? =
        owner.projectId ?: accounts.firstOrNull { it.id == owner.accountId }?.projectId

    /** O que o formulário pode oferecer ao responsável: o catálogo já lido, filtrado. */
    fun choices(
        owner: RuleOwner,
        accounts: List<Account>,
        labels: List<MailLabel>,
        categories: List<Category>
    ): RuleChoices {
        val mine = accountsOf(owner, accounts)
        val project = projectOf(owner, accounts)
        return RuleChoices(
            // Pastas de todas as contas do responsável, sem repetir caminho.
            folders = mine.flatMap { it.folders }.distinctBy { it.path }.sortedBy { it.path.lowercase() },
            // Etiqueta só serve se TODA conta do responsável a recebe.
            labels = labels.filter { label ->
                mine.isNotEmpty() && mine.all { label.appliesTo(it.id, it.projectId) }
            },
            // Categoria vale no projeto; sem projeto conhecido, nenhuma.
            categories = categories.filter { it.projectId == project },
            hasProject = project != null
        )
    }
}
