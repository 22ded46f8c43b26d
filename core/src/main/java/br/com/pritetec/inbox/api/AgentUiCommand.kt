package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Um teleop pendente pedido por um agente. */
@Serializable
data class AgentUiCommand(
    val commandId: String,
    val cmd: String,
    val args: JsonObject = JsonObject(emptyMap()),
    val agent: AgentVia? = null, // quem pediu
    val expiresAt: String? = null, // quando expira
)
