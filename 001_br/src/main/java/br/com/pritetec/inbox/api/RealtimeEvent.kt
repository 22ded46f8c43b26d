package br.com.pritetec.inbox.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

const val PING_MESSAGE = """{"type":"ping"}"""

/** Lê campo string/numérico de um evento do servidor de forma tolerante (ids como string
 * ou número; ausência = null). Nunca lança. */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Accepts 42 and "42" alike. A missing key, JSON null or a non-integer such as "4.2" gives null.
 */
fun JsonObject.long(key: String): Long? =
    (this[key] as? JsonPrimitive)?.longOrNull ?: (this[key] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()

/** Frame de indicador de digitando. */
fun typingMessage(threadId: Long): String =
    buildJsonObject {
        put("type", JsonPrimitive("typing"))
        // Always sent as a JSON number, even though incoming ids may arrive as strings.
        put("thread_id", JsonPrimitive(threadId))
    }.toString()
