/*
 * Serializable bulk-operation outcome; both lists default to empty, so missing fields decode as
 * empty.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class BulkResult(
    val done: List<Long> = emptyList(),
    val failed: List<BulkFailure> = emptyList(),
)
