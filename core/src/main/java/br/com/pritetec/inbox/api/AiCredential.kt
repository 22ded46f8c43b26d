package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the JSON; decoding then fills in empty list, false or
 * null.
 */
@Serializable
 data class AiCredential(
    val id: Long, val provider: String, val providerLabel: String, val label: String,
    val keyHint: String, val scope: String, val projectIds: List<Long> = emptyList(),
    val createdBySuperadmin: Boolean = false, val mine: Boolean = false,
    val lastTestAt: String? = null, val lastError: String? = null,
    /** false = a chave existe mas nao pode ser usada. Quando o campo nao vem no JSON, vira true. */
    val allowed: Boolean = true,
)
