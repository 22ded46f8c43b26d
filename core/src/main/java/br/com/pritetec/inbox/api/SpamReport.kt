/*
 * Carries one spam report as a data record that kotlinx.serialization can encode and decode.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Only id and status lack defaults, so decoding fails if either is missing.
 */
@Serializable
data class SpamReport(
    val id: Long,
    val accountEmail: String? = null,
    val sender: String? = null,
    val status: String,
    val recipients: List<String> = emptyList(),
    val sourceIp: String? = null,
    val lastError: String? = null,
    val createdAt: String? = null,
)
