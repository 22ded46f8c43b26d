package br.com.pritetec.inbox.api

import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Nomes amigáveis pras plataformas que o servidor manda; as desconhecidas passam como vieram. */
fun platformLabel(platform: String): String = when (platform) {
    "android" -> "Android"
    "linux" -> "Linux"
    "windows" -> "Windows"
    else -> platform
}

/**
 * "Nome (Plataforma)", ou "Aparelho (Plataforma)" se o nome veio em branco.
 * Sem plataforma, fica só o nome, ou "aparelho sem nome" se ele também faltar.
 */
fun deviceLabel(platform: String, name: String): String {
    val label = platformLabel(platform)
    // Label is blank only when the platform is blank, since unknown platforms pass through
    // unchanged. E.g. ("", "") gives "aparelho sem nome"; ("linux", "") gives "Aparelho (Linux)".
    return if (label.isBlank()) {
        name.ifBlank { "aparelho sem nome" }
    } else {
        "${name.ifBlank { "Aparelho" }} ($label)"
    }
}

/** Lista os aparelhos ligados à conta. */
suspend fun ApiClient.devices(): List<ConnectedDevice> =
    adminCall(HttpMethod.Get, "/devices", null, ListSerializer(ConnectedDevice.serializer()))

/** Revoga um aparelho, confirmando com a senha. */
suspend fun ApiClient.revokeDevice(id: Long, password: String) {
    // Building a JSON object escapes quotes in the password.
    postOrThrow("/devices/$id/revoke", buildJsonObject { put("password", password) }.toString())
}

/** Revoga em lote os outros aparelhos e devolve quantos foram revogados. */
suspend fun ApiClient.revokeOtherDevices(password: String): Int =
    adminCall(
        HttpMethod.Post,
        "/devices/revoke-others",
        buildJsonObject { put("password", password) },
        RevokedCount.serializer(),
    ).revoked

/** Troca a senha da própria conta. */
suspend fun ApiClient.changePassword(current: String, newPassword: String) {
    postOrThrow(
        "/me/password",
        buildJsonObject {
            put("current_password", current)
            put("new_password", newPassword)
        }.toString(),
    )
}

/** POST autenticado com corpo JSON: status 2xx passa, o resto vira a exceção montada por ErrorMessages. */
private suspend fun ApiClient.postOrThrow(path: String, body: String) {
    val resp = authed(HttpMethod.Post, path) {
        // The body is an already-serialized String, so the JSON type must be set by hand or it
        // goes out as plain text.
        contentType(ContentType.Application.Json)
        setBody(body)
    }
    // Any 2xx counts as done; the response body is never read.
    if (resp.status.isSuccess()) return
    throw ErrorMessages.fromResponse(resp)
}
