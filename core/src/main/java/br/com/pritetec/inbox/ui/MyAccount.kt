package br.com.pritetec.inbox.ui

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.MePatch
import br.com.pritetec.inbox.api.Project
import br.com.pritetec.inbox.api.User
import br.com.pritetec.inbox.editor.AccountSignature
import br.com.pritetec.inbox.html.RenderedSignature

/** Lógica livre de UI da área Minha conta.
 *
 *  A regra que cai no detalhe: comparação com o valor já salvo, para
 *  não regravar o que o usuário não tocou. */
object MyAccount {

    /** O que o cartão da conta padrão do projeto escolhido pinta
     *  enquanto o usuário digita — a assinatura renderizada com os
     *  dados que o app tem: perfil + projeto + conta padrão. Perfil
     *  ausente cai no perfil VAZIO. */
    fun preview(
        project: Project,
        accounts: List<Account>,
        user: User?,
        name: String,
        jobTitle: String,
    ): RenderedSignature {
        // Sem conta do projeto no catálogo: conta provisória com id
        // negativo, que não colide com conta real.
        val account = accounts.firstOrNull { it.projectId == project.id }
            ?: Account(
                id = -1, email = "contato@${project.domain ?: "exemplo.com.br"}",
                projectId = project.id,
            )
        // The form values replace the profile's after trimming, and a blank job title becomes
        // null.
        val u = (user ?: User(id = -1, name = "", email = ""))
            .copy(name = name.trim(), jobTitle = jobTitle.trim().ifEmpty { null })
        // A null render falls back to an empty signature, so the card always gets a value.
        return AccountSignature.forAccount(account, listOf(project), u) ?: RenderedSignature("", "")
    }

    /** Patch PARCIAL do perfil: só os campos que mudaram.
     *
     *  [user] é o perfil carregado do servidor; [name]/[jobTitle] são
     *  o que o formulário tem agora. Campo intocado continua null no
     *  patch. Cargo vazio VIRA limpeza (jobTitle vazio no patch); nome
     *  vazio não entra. Retorna null quando nada mudou DE VERDADE (só
     *  whitespace não conta). */
    fun patch(user: User?, name: String, jobTitle: String): MePatch? {
        // Trimming first makes " Ana " against a saved "Ana" count as no change.
        val n = name.trim()
        val j = jobTitle.trim()
        // A blank name never enters the patch, so the name cannot be cleared this way.
        val pn = if (n.isNotEmpty() && n != user?.name) n else null
        // A missing profile or null title compares as "", so "" against a saved "Dev" sends "" to
        // clear it.
        val pj = if (j != (user?.jobTitle ?: "")) j else null
        val patch = MePatch(name = pn, jobTitle = pj)
        return if (patch.name == null && patch.jobTitle == null) null else patch
    }
}
