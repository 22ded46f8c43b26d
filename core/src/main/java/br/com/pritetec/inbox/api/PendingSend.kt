package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Um envio pendente.
 */
@Serializable
data class PendingSend(
    val clientUuid: String,
    val accountId: Long? = null,
    val threadId: Long? = null,
    val subject: String = "",
    val to: List<String> = emptyList(),
    val status: String = "waiting",
    val sendAfter: String? = null,
    val viaAgent: AgentVia? = null,
    val createdAt: String = "",
)
