package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** A page of agent actions.
 * @param items the actions on this page
 * @param nextBefore null when the field is absent */
@Serializable
data class AgentActionsPage(
    val items: List<AgentAction> = emptyList(),
    val nextBefore: Long? = null,
)
