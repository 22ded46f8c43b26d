package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Filtros de busca no servidor. */
@Serializable
data class ServerSearchInput(
    val q: String? = null,
    val address: String? = null,
    val projectId: Long? = null,
    val accountId: Long? = null,
    val folderId: Long? = null,
    val limit: Int? = null,
)
