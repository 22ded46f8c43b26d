package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Resultado de um teleop. */
@Serializable
data class AgentUiResult(
    val ok: Boolean,
    val data: JsonObject? = null,
    val error: String? = null,
)
