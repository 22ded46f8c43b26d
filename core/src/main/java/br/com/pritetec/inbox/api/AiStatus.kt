package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Status de disponibilidade de IA de um projeto. */
@Serializable
data class AiStatus(
    val projectId: Long? = null,
    val available: Boolean = false,
    val message: String? = null,
    val canConfigure: Boolean = false,
    val purposes: Map<String, AiRouteInfo?> = emptyMap(),
    val knowledge: AiKnowledge? = null,
)
