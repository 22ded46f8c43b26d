package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * A logical thread-list query. Composes one system [view]/[folderId] with independent
 * metadata filters (account / project / category / label / status / unread / text).
 */
@Serializable
data class ThreadFilter(
    /** System view key, unless [folderId] is set. */
    val view: String = "unified",
    val accountId: Long? = null,
    /** Arbitrary named folder; overrides [view] when present. */
    val folderId: Long? = null,
    /** One project. */
    val projectId: Long? = null,
    /** One category. */
    val categoryId: Long? = null,
    /** One label. */
    val labelId: Long? = null,
    /** Status filter; null = no status filter. */
    val status: String? = null,
    val unreadOnly: Boolean = false,
    /** Text query; ignored when blank. */
    val query: String? = null,
    /** Participant address filter; ignored when blank. */
    val address: String? = null,
    val order: ListOrder = ListOrder.newest,
    /** Not part of the serialized form, so it does not affect [cacheKey]. */
    @Transient val limit: Int = 50,
) {
    /** Backend query parameters for this filter. */
    fun toParams(): List<Pair<String, String>> = buildList {
        // Only one of folder or view is ever sent; a set folderId suppresses view entirely.
        if (folderId != null) add("folder" to folderId.toString()) else add("view" to view)
        accountId?.let { add("account" to it.toString()) }
        projectId?.let { add("project" to it.toString()) }
        categoryId?.let { add("category" to it.toString()) }
        labelId?.let { add("label" to it.toString()) }
        status?.let { add("status" to it) }
        if (unreadOnly) add("unread" to "1")
        // Whitespace-only text is dropped rather than sent as a blank q.
        query?.takeIf { it.isNotBlank() }?.let { add("q" to it) }
        address?.takeIf { it.isNotBlank() }?.let { add("address" to it) }
        add("order" to order.wire)
        add("sort" to order.sortBy.wire)
        // group is omitted for ListGroup.None, while order and sort are always sent.
        if (order.group != ListGroup.None) add("group" to order.group.wire)
        // limit is sent to the backend but is left out of cacheKey, so filters that differ only in
        // limit share one cache entry.
        add("limit" to limit.toString())
    }

    /** Serialized form of this filter, usable as a cache key; see [fromCacheKey]. */
    val cacheKey: String
        get() = apiJson.encodeToString(serializer(), this)

    companion object {
        const val VIEW_ALL = "all"

        // Any decode failure, such as a malformed key, yields null instead of throwing.
        fun fromCacheKey(key: String): ThreadFilter? =
            runCatching { apiJson.decodeFromString(serializer(), key) }.getOrNull()
    }
}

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
