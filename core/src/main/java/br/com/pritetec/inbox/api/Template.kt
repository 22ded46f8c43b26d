package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Template — mensagem enlatada CUSTOM da Caixa, de escopo EMPRESA ou PESSOAL
 * (`ownerUserId` = dono do template pessoal).
 */
@Serializable
data class Template(
    val id: Long,
    /** Projeto do seletor que o template serve. */
    val projectId: Long? = null,
    /** Dono quando é template PESSOAL. */
    val ownerUserId: Long? = null,
    val createdBy: Long? = null,
    /** Escopo; "company" = EMPRESA. */
    val scope: String? = null,
    /** true = vale em todos os projetos quando o template não tem `projectId`. */
    val everywhere: Boolean = false,
    /** Gatilho do auto-insert; null = sem auto-insert. */
    val autoInsert: String? = null,
    /** Categoria do template; null = sem categoria. */
    val categoryId: Long? = null,
    val title: String,
    val bodyMd: String = "",
    val bodyHtml: String? = null,
    val variables: List<String> = emptyList(),
    val usageCount: Int = 0,
    val updatedAt: String? = null
) {
    /** True se é template de EMPRESA (scope company, ou vindo sem dono e sem projeto). */
    val isCompany: Boolean get() = scope == "company" || (projectId == null && ownerUserId == null)

    /**
     * True se este template aparece no projeto selecionado:
     *  - Empresa: todo projeto.
     *  - Com `projectId`: só nesse projeto.
     *  - Sem `projectId`: só sem projeto selecionado, ou em qualquer um se `everywhere`.
     */
    fun appliesTo(projectId: Long?): Boolean = when {
        // Checked first, so it wins over the project rules: a "company" template with projectId 5
        // still applies to project 7. Because isCompany also covers templates with no project and
        // no owner, those never depend on `everywhere`. The last branch only sees owned templates
        // with no project.
        isCompany -> true
        // Com projeto definido, só vale nesse projeto (`everywhere` não estende).
        this.projectId != null -> projectId != null && this.projectId == projectId
        else -> projectId == null || everywhere
    }
}
