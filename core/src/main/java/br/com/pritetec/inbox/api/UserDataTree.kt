/*
 * Looks up per-field metadata for a JSON user-data tree, removes sensitive fields and reads values
 * at a key path. Object keys are joined with dots to form the metadata key, and arrays add no path
 * segment. clean rebuilds the tree without sensitive branches, while walk gathers every element
 * reached by a path and resolve joins their inline forms.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object UserDataTree {
    /**
     * Example: ["address", "city"] becomes "address.city", the key used in every meta lookup.
     */
    fun metaPath(keys: List<String>): String = keys.joinToString(".")

    fun meta(
        keys: List<String>,
        meta: Map<String, DataMeta>,
    ): DataMeta? = meta[metaPath(keys)]

    /**
     * Falls back to ProjectValue.label on the last key, or on an empty string when keys is empty.
     */
    fun label(
        keys: List<String>,
        meta: Map<String, DataMeta>,
    ): String =
        meta(keys, meta)?.label
            ?: ProjectValue.label(keys.lastOrNull().orEmpty(), null)

    fun withoutSensitive(
        data: JsonObject,
        meta: Map<String, DataMeta>,
    ): JsonObject = (clean(data, meta, emptyList()) as? JsonObject) ?: JsonObject(emptyMap())

    private fun clean(
        e: JsonElement,
        meta: Map<String, DataMeta>,
        keys: List<String>,
    ): JsonElement? {
        // The root (empty keys) is never checked, so it is always kept; a sensitive field drops
        // its whole subtree.
        if (keys.isNotEmpty() && meta(keys, meta)?.sensitive == true) return null
        // Array elements reuse the parent's keys, so items of "tags" are judged by the "tags"
        // metadata.
        return when (e) {
            is JsonObject ->
                JsonObject(
                    e.entries
                        .mapNotNull { (k, v) -> clean(v, meta, keys + k)?.let { k to it } }
                        .toMap(),
                )
            is JsonArray -> JsonArray(e.mapNotNull { clean(it, meta, keys) })
            else -> e
        }
    }

    fun resolve(
        tree: JsonElement?,
        path: List<String>,
    ): String? {
        // Example: ["emails", "address"] over an array of two objects gives "a, b"; it is null
        // when no value is non-blank.
        return walk(tree, path)
            .mapNotNull { ProjectValue.inline(it) }
            .filter { it.isNotBlank() }
            .joinToString(", ")
            .takeIf { it.isNotBlank() }
    }

    private fun walk(
        e: JsonElement?,
        path: List<String>,
    ): List<JsonElement> {
        // A missing key or explicit null ends that branch with no values.
        if (e == null || e is JsonNull) return emptyList()
        if (path.isEmpty()) return listOf(e)
        val key = path.first()
        val rest = path.drop(1)
        return when (e) {
            is JsonObject -> walk(e[key], rest)
            is JsonArray -> {
                // A numeric key indexes the array; otherwise the full path is applied to every element.
                val index = key.toIntOrNull()
                // An out-of-range index gives an empty result and does not fall back to flatMap.
                index?.let { walk(e.getOrNull(it), rest) } ?: e.flatMap { walk(it, path) }
            }
            is JsonPrimitive -> emptyList()
        }
    }
}
