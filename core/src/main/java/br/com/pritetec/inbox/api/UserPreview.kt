/*
 * Serializable wrapper holding one user's profile, visible only inside this module.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
internal data class UserPreview(
    val user: ProjectUserProfile,
)
