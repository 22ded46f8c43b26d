/*
 * Serializable record of one thread event with a typed label and a free-form JSON payload; user
 * and data decode as null when missing.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ThreadEvent(
    val id: Long,
    val type: String,
    val user: EventUser? = null,
    val data: JsonObject? = null,
    val createdAt: String = "",
)
