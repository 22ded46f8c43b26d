/*
 * Serializable draft write body with no field defaults; only accountId and threadId accept null.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class DraftPut(
    val accountId: Long?,
    val threadId: Long?,
    val payload: JsonObject,
)
