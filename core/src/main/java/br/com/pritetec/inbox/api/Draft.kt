/*
 * Serializable draft record keyed by clientUuid; all other fields have defaults, so decoding
 * tolerates their absence.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Draft(
    val clientUuid: String,
    val accountId: Long? = null,
    val threadId: Long? = null,
    val payload: JsonObject = JsonObject(emptyMap()),
    val updatedAt: String? = null,
)
