/*
 * Serializable payload carrying one user id as a string, module-internal.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
internal data class UserPreviewRequest(
    val userId: String,
)
