package br.com.pritetec.inbox.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * One realtime message from the service: the decoded [event], its optional `event_id`
 * and the [connection] it arrived on.
 */
data class ServerEvent(
    val event: RealtimeEvent,
    val id: Long?,
    val connection: Int = 0,
) {
    companion object {
        /** Parse a JSON object payload; returns null if the text is not a JSON object or no event matches. */
        fun parse(text: String, connection: Int = 0): ServerEvent? {
            // Malformed text, or valid JSON that is not an object (such as an array or number),
            // yields null instead of throwing.
            val obj = runCatching { apiJson.parseToJsonElement(text).jsonObject }.getOrNull()
                ?: return null
            // Also null when RealtimeEvent.parse matches no event in the object.
            return of(obj, connection)
        }

        /** Build from a parsed JSON object, taking the id from its `event_id` field. */
        fun of(obj: JsonObject, connection: Int = 0): ServerEvent? =
            RealtimeEvent.parse(obj)?.let { ServerEvent(it, obj.long("event_id"), connection) }
    }
}
