package br.com.pritetec.inbox.api

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

// Project values come back as plain JSON: strings (possibly ISO dates or
// datetimes), booleans, numbers, arrays or objects. These pure helpers turn
// that into clean display strings.
object ProjectValue {

    /**
     * Both patterns are used with matches(), so the whole trimmed string must fit; any trailing
     * text leaves the value raw.
     */
    private val isoDate = Regex("""\d{4}-\d{2}-\d{2}""")
    private val isoDateTime =
        Regex("""\d{4}-\d{2}-\d{2}[T ]\d{2}:\d{2}(:\d{2}(\.\d+)?)?(Z|[+-]\d{2}:?\d{2})?""")

    // A single scalar primitive -> display string; null for a JSON null or a
    // blank string (renders nothing).
    fun scalar(p: JsonPrimitive): String? {
        // JsonNull is itself a JsonPrimitive whose content reads "null", so it must be caught
        // before the content is used.
        if (p is JsonNull) return null
        // booleanOrNull reads the content, so a quoted "true" or "false" string also becomes Sim
        // or Não.
        p.booleanOrNull?.let { return if (it) "Sim" else "Não" }
        val s = p.content.trim()
        if (s.isEmpty()) return null
        // Only string primitives are tested for dates, so a number is never reformatted.
        if (!p.isString) return s // numbers (and anything non-string) as-is
        return when {
            isoDateTime.matches(s) -> ProjectFieldFormat.dateTime(s)
            isoDate.matches(s) -> ProjectFieldFormat.date(s)
            else -> s
        }
    }

    // A column label from the given titles, or a slugified fallback when no
    // title is known.
    fun label(key: String, columns: Map<String, String>?): String =
        columns?.get(key) ?: key.replace('_', ' ').replace('-', ' ').trim()
            .replaceFirstChar { it.uppercase() }

    // Flatten a JSON object into label/value pairs (one per surviving field),
    // in a stable order: the declared columns order when given, else the
    // object's own key order. Null/blank scalars and nested values that
    // flatten to nothing are dropped. [skip] excludes the key used as the row
    // title so it isn't repeated in the body.
    fun rows(
        obj: JsonObject,
        columns: Map<String, String>?,
        skip: String? = null,
    ): List<Pair<String, String>> {
        // With declared columns, only those keys appear, in their order: extra object keys are
        // hidden, and listed keys missing from the object give null and are dropped.
        val keys = (if (!columns.isNullOrEmpty()) columns.keys else obj.keys)
            .filter { it != skip }
        return keys.mapNotNull { k ->
            inline(obj[k])?.let { label(k, columns) to it }
        }
    }

    // The row title: the value under the given title key, if present.
    fun title(obj: JsonObject, itemTitle: String?): String? =
        itemTitle?.let { inline(obj[it]) }

    // Inline one-line rendering used inside a table cell or a nested object.
    fun inline(e: JsonElement?): String? = when (e) {
        // A missing key (null) and an explicit JSON null both render nothing.
        null, is JsonNull -> null
        is JsonPrimitive -> scalar(e)
        is JsonArray -> e.mapNotNull { inline(it) }.joinToString(", ").ifBlank { null }
        is JsonObject -> rows(e, null)
            .joinToString(", ") { "${it.first}: ${it.second}" }
            .ifBlank { null }
    }

    // Top-level rendering for a whole value (a table cell or a root value).
    // An array of objects becomes a "; "-joined list of its items, each item
    // shown as its title value or, without one, as its "label: value" fields;
    // a plain array stays a comma join. A single object becomes its
    // "label: value" fields.
    fun text(e: JsonElement, columns: Map<String, String>?, itemTitle: String?): String? =
        when (e) {
            is JsonArray -> e
                .mapNotNull { item ->
                    if (item is JsonObject) title(item, itemTitle) ?: fields(item, columns)
                    else inline(item)
                }
                .joinToString(if (e.any { it is JsonObject }) "; " else ", ")
                .ifBlank { null }
            is JsonObject -> fields(e, columns)
            else -> inline(e)
        }

    // "label: value" field lines for an object, stable order.
    private fun fields(obj: JsonObject, columns: Map<String, String>?): String? =
        rows(obj, columns).joinToString(", ") { "${it.first}: ${it.second}" }.ifBlank { null }
}
