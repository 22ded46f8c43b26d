package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * A missing parentId decodes to null, giving a top-level folder.
 */
@Serializable
data class FolderInput(
    val name: String,
    /** Parent folder for nesting, or null for a top-level folder. */
    val parentId: Long? = null,
)
