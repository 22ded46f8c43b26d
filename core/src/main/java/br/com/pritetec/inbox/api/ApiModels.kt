package br.com.pritetec.inbox.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

/**
 * The shared JSON configuration. `explicitNulls = false` means a `null` property is simply *omitted*
 * from the request body.
 */
val apiJson: Json = Json {
    // Maps receivedBytes to the wire key received_bytes.
    namingStrategy = JsonNamingStrategy.SnakeCase
    ignoreUnknownKeys = true
    explicitNulls = false
    // Non-null defaults are sent; null ones stay omitted.
    encodeDefaults = true
    isLenient = true
}
