/*
 * Extends ApiClient with one suspend call that sends the token as a JSON body through its authed
 * helper and returns nothing.
 */
package br.com.pritetec.inbox.api

import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Register/refresh the device's push token with the API.
suspend fun ApiClient.putPushToken(token: String) {
    authed(HttpMethod.Put, "/devices/push-token") {
        // The body goes in as a plain string, so the JSON content type has to be set here by hand.
        contentType(ContentType.Application.Json)
        // Building a JsonObject before calling toString lets the serializer escape any quotes or
        // control characters in the token.
        setBody(buildJsonObject { put("token", token) }.toString())
    }
}
