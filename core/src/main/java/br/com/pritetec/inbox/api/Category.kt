/*
 * Serializable category tied to a project by projectId; description is optional and defaults to
 * null.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class Category(
    val id: Long,
    val projectId: Long,
    val name: String,
    val slug: String,
    val description: String? = null,
)
