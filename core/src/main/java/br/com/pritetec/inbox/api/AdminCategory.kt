/*
 * Serializable category record tied to a project; its four optional fields default to null when
 * missing from decoded input.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminCategory(
    val id: Long,
    val projectId: Long,
    val name: String,
    val slug: String,
    val description: String? = null,
    val aiHint: String? = null,
    val formValues: List<String>? = null,
    val keywords: List<String>? = null,
)
