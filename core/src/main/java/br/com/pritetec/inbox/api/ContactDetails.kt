package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Detalhes do contato de uma conversa.
 *
 * Todos os campos têm default: a API pode omitir os que não se aplicam e o painel usa só o que veio.
 */
@Serializable
data class ContactDetails(
    val contact: ProjectContactInfo? = null,
    val user: ProjectUserProfile? = null,
    /** Origem do vínculo com o perfil: "email" = vínculo provável por e-mail; "manual" = ligação manual. */
    val userMatch: String? = null,
    /** Aviso opcional para o operador. */
    val notice: String? = null,
    /** Outras conversas do mesmo contato. */
    val otherThreads: List<ThreadSummary> = emptyList(),
    /** `true` = o painel oferece a busca de usuário; `false` = sem essa ação. */
    val userSearch: Boolean = false,
    /** `true` = o painel oferece a ação de registrar contato; `false` = sem essa ação. */
    val contactCreate: Boolean = false
) {
    /** O perfil do projeto veio por vínculo de e-mail (baixa confiança). */
    val probableUser: Boolean get() = userMatch == "email"

    /** O perfil veio de uma ligação manual feita pelo operador. */
    val manualUser: Boolean get() = userMatch == "manual"
}
