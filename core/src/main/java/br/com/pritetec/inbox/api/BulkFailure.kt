/*
 * Serializable record that ties a Long id to a code and a message, all three of them required.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class BulkFailure(
    val id: Long,
    val code: String,
    val message: String,
)
