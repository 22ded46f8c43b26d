package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Resultado da busca no servidor. */
@Serializable
data class ServerSearchResult(
    val imported: Int = 0,
    val folders: Int = 0,
    val more: Boolean = false,
    val threadIds: List<Long> = emptyList()
)
