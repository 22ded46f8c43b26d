/*
 * Serializable record of one domain with its count, lastAt, base URLs and requests.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * When decoding, only domain is required; any missing field takes its default.
 */
@Serializable
data class UnsubscribeDomain(
    val domain: String,
    val count: Int = 0,
    val lastAt: String? = null,
    val baseUrls: List<String> = emptyList(),
    val requests: List<UnsubscribeRequest> = emptyList()
)
