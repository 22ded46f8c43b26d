package br.com.pritetec.inbox.editor

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.Project
import br.com.pritetec.inbox.api.User
import br.com.pritetec.inbox.html.RenderedSignature
import br.com.pritetec.inbox.html.SignatureFormat
import br.com.pritetec.inbox.html.SignatureVariables

/**
 * Montagem da assinatura a partir da conta e do projeto.
 *
 * A assinatura fica na **conta**; o [Project] oferece o **default** quando a conta não
 * tem a sua.
 *
 * Funções **puras** sobre dados: nada toca rede nem plataforma.
 */
object AccountSignature {
    /**
     * Template bruto em uso — o da conta, ou o default do projeto casado, ou `null`.
     *
     * O casamento é por **id** ([Project.id] com a `projectId` da conta).
     */
    fun templateFor(account: Account?, projects: List<Project>): String? {
        if (account == null) return null
        // A blank account signature falls through to the project default instead of blanking it.
        account.signatureHtml?.takeIf { it.isNotBlank() }?.let { return it }
        // The first project with a matching id wins. A blank project template also yields null.
        return projects.firstOrNull { it.id == account.projectId }
            ?.signatureTemplate?.takeIf { it.isNotBlank() }
    }

    /**
     * As variáveis de `{var}` a partir da [account]: o nome e o cargo vêm do
     * [user], e o projeto, da conta.
     */
    fun variablesFor(account: Account?, projects: List<Project>, user: User?): SignatureVariables {
        // Uses the same first-match rule as templateFor, so the project variables agree with the
        // default template.
        val project = projects.firstOrNull { it.id == account?.projectId }
        return variables(account?.email, project, user)
    }

    /**
     * Variáveis a partir de peças já resolvidas.
     */
    fun variables(email: String?, project: Project?, user: User?): SignatureVariables =
        SignatureVariables(
            user?.name,
            user?.jobTitle,
            project?.name,
            project?.domain,
            email,
        )

    /**
     * Renderiza [body] com [vars] e devolve o HTML. Vazia ⇒ `null`.
     */
    fun fromModel(body: String, vars: SignatureVariables): String? =
        SignatureFormat.render(body, vars)
            ?.takeIf { !it.isEmpty }
            ?.html

    /**
     * A assinatura renderizada de uma conta, ou null sem template ou quando vazia.
     */
    fun forAccount(
        account: Account?,
        projects: List<Project>,
        user: User?,
    ): RenderedSignature? =
        templateFor(account, projects)?.let {
            // A null render and an empty render both give null, so callers never insert an empty
            // signature.
            SignatureFormat
                .render(it, variablesFor(account, projects, user))
                ?.takeIf { s -> !s.isEmpty }
        }

    /**
     * Se a [account] quer a assinatura inserida na composição [slot].
     */
    fun insertsOn(account: Account?, slot: SignatureSlot): Boolean = when {
        // Without an account nothing is inserted, whatever the slot.
        account == null -> false
        slot == SignatureSlot.New -> account.signatureOnNew
        // Every slot other than New and Reply uses signatureOnForward.
        slot == SignatureSlot.Reply -> account.signatureOnReply
        else -> account.signatureOnForward
    }
}
