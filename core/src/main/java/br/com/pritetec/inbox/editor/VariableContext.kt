package br.com.pritetec.inbox.editor

import kotlinx.serialization.json.JsonObject

/**
 * Everything a dynamic variable can resolve against, flattened into the
 * strings the engine substitutes.
 */
data class VariableContext(
    val name: String? = null,
    val email: String? = null,
    val project: String? = null,
    val date: String? = null,
    val signature: String? = null,
    val ticket: String? = null,
    // Open field maps, so other fields are reachable as {grupo.campo}.
    val contact: Map<String, String> = emptyMap(),
    val user: Map<String, String> = emptyMap(),
    val message: Map<String, String> = emptyMap(),
    val client: Map<String, String> = emptyMap(),
    // Raw client tree; null when absent.
    val clientTree: JsonObject? = null,
)
