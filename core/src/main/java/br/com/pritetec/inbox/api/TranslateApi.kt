package br.com.pritetec.inbox.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Asks the server to translate one message, by id, into the given language.
suspend fun ApiClient.translateMessage(messageId: Long, to: String): MessageTranslation =
    adminCall(HttpMethod.Post, "/messages/$messageId/translate",
        buildJsonObject { put("to", to) }, MessageTranslation.serializer())
