package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Rota de IA: modelo, rótulo, fornecedor e esforço de raciocínio. */
@Serializable
data class AiRouteInfo(
    val model: String,
    val label: String,
    val provider: String,
    val effort: String? = null,
    /** Origem da configuração da rota; nulo se não informada. */
    val source: String? = null,
)
