package br.com.pritetec.inbox.api

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Body of POST/PATCH /templates. `project_id` is sent only when a project is given, and
 * `scope` only for company templates.
 */
data class TemplateInput(
    val title: String,
    val categoryId: Long?,
    val bodyHtml: String,
    val autoInsert: String? = null,
    val everywhere: Boolean = false,
    val company: Boolean = false,
) {
    /**
     * Absent optional fields differ: project_id and scope are left out, while category_id and
     * auto_insert below are always sent.
     */
    fun toJson(projectId: Long?): JsonObject = buildJsonObject {
        if (projectId != null) put("project_id", projectId)
        if (company) put("scope", "company")
        put("title", title)
        // A missing category is sent as an explicit JSON null rather than omitted.
        put("category_id", categoryId?.let(::JsonPrimitive) ?: JsonNull)
        put("body_html", bodyHtml)
        put("auto_insert", autoInsert?.let(::JsonPrimitive) ?: JsonNull)
        put("everywhere", everywhere)
    }
}
