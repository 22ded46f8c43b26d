/*
 * Serializable result with an import count, a has-more flag and an optional oldest date.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode to zero, false and null.
 */
@Serializable
data class OlderResult(
    val imported: Int = 0,
    val hasMore: Boolean = false,
    val oldestDate: String? = null,
)
