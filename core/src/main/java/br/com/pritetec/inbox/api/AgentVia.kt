/*
 * Serializable pair of a connection id and a name for API payloads.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class AgentVia(
    val connectionId: Long,
    val name: String,
)
