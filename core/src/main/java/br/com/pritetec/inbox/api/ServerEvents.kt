/*
 * Fetches events after a given id and builds an EventBatch from the raw JSON reply, treating
 * missing or mistyped fields as defaults.
 */
package br.com.pritetec.inbox.api

import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Mudanças desde `after`. */
suspend fun ApiClient.eventsAfter(after: Long): EventBatch {
    // The reply is decoded as a plain JsonObject, so each field is checked by hand below.
    val body = call(HttpMethod.Get, "/events", JsonObject.serializer()) { parameter("after", after) }
    // Absent flags become false, a missing last_id keeps `after`, and non-object events are
    // dropped.
    return EventBatch(
        reset = (body["reset"] as? JsonPrimitive)?.booleanOrNull == true,
        lastId = body.long("last_id") ?: after,
        more = (body["more"] as? JsonPrimitive)?.booleanOrNull == true,
        events = ((body["events"] as? JsonArray) ?: emptyList())
            .mapNotNull { (it as? JsonObject)?.let(ServerEvent::of) },
    )
}
