package br.com.pritetec.inbox.api

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Partial update body for a category. Only the fields that are present
 * are written to the JSON; blank description and AI hint are sent as null.
 */
data class CategoryPatch(
    val name: String? = null,
    val description: String? = null,
    val aiHint: String? = null,
    val formValues: List<String>? = null,
    val keywords: List<String>? = null,
) {
    /**
     * Null properties add no key, so CategoryPatch(name = "A") yields only {"name":"A"}.
     */
    fun toJson(): JsonObject = buildJsonObject {
        name?.let { put("name", JsonPrimitive(it)) }
        // A blank description becomes an explicit JSON null, unlike a null property, which writes
        // no key at all; "  " gives "description": null.
        description?.let { put("description", if (it.isBlank()) JsonNull else JsonPrimitive(it)) }
        aiHint?.let { put("ai_hint", if (it.isBlank()) JsonNull else JsonPrimitive(it)) }

        // An empty list is sent as `[]` (not `null`).
        formValues?.let { values ->
            put("form_values", buildJsonArray { values.forEach { add(JsonPrimitive(it)) } })
        }
        keywords?.let { values ->
            put("keywords", buildJsonArray { values.forEach { add(JsonPrimitive(it)) } })
        }
    }
}
