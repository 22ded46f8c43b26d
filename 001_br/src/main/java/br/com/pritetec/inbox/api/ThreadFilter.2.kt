package br.com.pritetec.inbox.api

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// Builds the JSON body of a thread patch from the fields that were set; clear flags send an explicit null.
fun ThreadPatch.toJson(): JsonObject = buildJsonObject {
    patchField("read", read)
    patchField("status", status)
    patchField("category_id", categoryId, clearCategory)
    patchField("category_source", categorySource)
    patchField("assigned_user_id", assignedUserId, clearAssignee)
    patchField("confirm_contact", confirmContact)
}

/**
 * A set clear flag wins over any value. Null, or a type other than String, Number or Boolean, adds
 * no key, so the field is left out of the body.
 */
fun JsonObjectBuilder.patchField(key: String, value: Any?, clear: Boolean = false) {
    if (clear) put(key, JsonNull)
    else when (value) {
        is String -> put(key, JsonPrimitive(value))
        is Number -> put(key, JsonPrimitive(value))
        is Boolean -> put(key, JsonPrimitive(value))
        else -> Unit
    }
}
