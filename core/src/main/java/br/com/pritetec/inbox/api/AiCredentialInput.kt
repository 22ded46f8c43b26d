/*
 * Serializable input holding an AI credential's provider, label, key, secret, scope and project
 * IDs.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Provider, key and secret may be omitted and become null; label, scope and projectIds are
 * required.
 */
@Serializable
data class AiCredentialInput(
    val provider: String? = null,
    val label: String,
    val apiKey: String? = null,
    val apiSecret: String? = null,
    val scope: String,
    val projectIds: List<Long>,
)
