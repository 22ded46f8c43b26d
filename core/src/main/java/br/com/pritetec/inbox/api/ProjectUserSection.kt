/*
 * Holds a labeled section of project fields for kotlinx serialization.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Input without fields decodes to an empty list, but label must be present.
 */
@Serializable
data class ProjectUserSection(
    val label: String,
    val fields: List<ProjectField> = emptyList(),
)
