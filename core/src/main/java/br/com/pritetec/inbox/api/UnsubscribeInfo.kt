/*
 * Holds unsubscribe details as a read-only serializable value.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent fields decode as unavailable, a zero count and nulls.
 */
@Serializable
data class UnsubscribeInfo(
    val available: Boolean = false,
    val method: String? = null,
    val target: String? = null,
    val domain: String? = null,
    val baseUrl: String? = null,
    val previousCount: Int = 0,
    val lastAt: String? = null,
)
