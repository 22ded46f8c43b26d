package br.com.pritetec.inbox.api

import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/**
 * Download the raw bytes of the icon image for [owner]; [hash] is sent as the
 * version parameter.
 */
suspend fun ApiClient.iconImage(owner: AvatarOwner, hash: String): ByteArray {
    val resp = authed(HttpMethod.Get, "/${owner.resource}/${owner.id}/icon-image?v=${hash}")
    // Only a 2xx status yields bytes; any other is thrown via ErrorMessages.
    if (resp.status.isSuccess()) return resp.readRawBytes()
    throw ErrorMessages.fromResponse(resp)
}
