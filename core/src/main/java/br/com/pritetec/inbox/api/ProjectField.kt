/*
 * Holds one labelled project field with a JSON value, turns that value into display text, and maps
 * a list of non-sensitive fields to their text.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

@Serializable
data class ProjectField(
    val key: String,
    val label: String,
    val type: String = "text",
    val value: JsonElement? = null,
    val sensitive: Boolean = false,
    val tone: String? = null,
    val currency: String? = null,
    val columns: Map<String, String>? = null,
    val itemTitle: String? = null
) {

    /**
     * Arrays and objects go to ProjectValue.text with the column map and item title; anything else
     * goes through render, and blank text becomes null.
     */
    fun text(): String? = when (value) {
        is JsonArray, is JsonObject -> ProjectValue.text(value, columns, itemTitle)
        else -> render(value)
    }
        ?.takeIf { it.isNotBlank() }

    private fun render(v: JsonElement?): String? {
        return when (v) {
            // Booleans become "sim" or "não"; other primitives give their raw content, so 42 gives
            // "42".
            null, JsonNull -> null
            is JsonPrimitive -> v.booleanOrNull?.let { b -> if (b) "sim" else "não" } ?: v.contentOrNull
            else -> null
        }
    }

    companion object {
        /**
         * Sensitive fields are left out entirely; if two fields share a key, the later field's
         * text wins.
         */
        fun variables(fields: List<ProjectField>): Map<String, String?> =
            fields.filterNot { it.sensitive }.associate { it.key to it.text() }
    }
}
