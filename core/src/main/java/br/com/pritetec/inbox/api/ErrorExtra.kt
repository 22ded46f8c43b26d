/*
 * Internal serializable error details, an optional reason and skipped count, null when absent.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorExtra(
    val reason: String? = null,
    val skipped: Int? = null
)
