package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Projeto recém-criado: `{id, slug, name, domain, active, env}`.
 * Não confundir com [Project]. O `domain` é nullable e `env` fica ausente/nulo quando o
 * projeto não traz variáveis.
 */
@Serializable
data class ProjectCreated(
    val id: Long,
    val slug: String,
    val name: String,
    val domain: String? = null,
    val active: Boolean = true,
    val env: Map<String, String>? = null,
) {
    /** Projeção para [AdminProject]; os demais campos ficam no default. */
    fun toAdminProject() = AdminProject(id, slug, name, domain, active)
}
