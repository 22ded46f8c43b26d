package br.com.pritetec.inbox.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject

/** Raw message headers — GET /messages/{id}/headers */
suspend fun ApiClient.rawHeaders(messageId: Long): RawHeaders =
    adminCall(HttpMethod.Get, "/messages/$messageId/headers", null, RawHeaders.serializer())

/** Unsubscribe information — GET /messages/{id}/unsubscribe */
suspend fun ApiClient.unsubscribeInfo(messageId: Long): UnsubscribeInfo =
    adminCall(HttpMethod.Get, "/messages/$messageId/unsubscribe", null, UnsubscribeInfo.serializer())

/** Unsubscribe — POST /messages/{id}/unsubscribe with an empty JSON body. */
suspend fun ApiClient.unsubscribe(messageId: Long): UnsubscribeResult =
    adminCall(HttpMethod.Post, "/messages/$messageId/unsubscribe", JsonObject(emptyMap()), UnsubscribeResult.serializer())

/** Unsubscribed domains — GET /unsubscribes */
suspend fun ApiClient.unsubscribes(): List<UnsubscribeDomain> =
    adminCall(HttpMethod.Get, "/unsubscribes", null, ListSerializer(UnsubscribeDomain.serializer()))
