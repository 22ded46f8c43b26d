package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Blueprint do projeto (centro gerencial) + base de conhecimento + picker de modelo.
 */
@Serializable
data class ProjectAi(
    val projectId: Long,
    val tone: String? = null,
    val knowledgeBaseMd: String? = null,
    val models: Map<String, AiChoice> = emptyMap(),
    val effective: Map<String, AiRouteInfo?> = emptyMap(),
    val knowledge: AiKnowledge? = null,
)
