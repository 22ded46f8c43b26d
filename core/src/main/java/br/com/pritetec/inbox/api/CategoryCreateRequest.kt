/*
 * Serializable request body carrying the fields for creating a category within a project.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Only projectId, name and slug are required; omitted fields decode to null or empty lists.
 */
@Serializable
data class CategoryCreateRequest(
    val projectId: Long,
    val name: String,
    val slug: String,
    val description: String? = null,
    val formValues: List<String> = emptyList(),
    val keywords: List<String> = emptyList(),
    val aiHint: String? = null,
)
