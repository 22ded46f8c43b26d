/*
 * Serializable user profile whose computed properties flatten section fields, build display
 * sections and filter the data tree using the meta map.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ProjectUserProfile(
    val id: String,
    val title: String,
    val adminUrl: String? = null,
    val sections: List<ProjectUserSection> = emptyList(),
    val data: JsonObject? = null,
    val meta: Map<String, DataMeta>? = null,
) {
    /**
     * Recomputed on each access, concatenating fields in section order.
     */
    val fields: List<ProjectField>
        get() = sections.flatMap { it.fields }

    // Sections built from the profile sections, followed by those derived from the data tree
    val allSections: List<DataSection>
        get() = sections.mapNotNull(DataNodes::section) + DataNodes.sections(data, meta)

    /**
     * Null without data; an absent meta is passed as an empty map.
     */
    val publicData: JsonObject?
        get() = data?.let { UserDataTree.withoutSensitive(it, meta ?: emptyMap()) }
}
