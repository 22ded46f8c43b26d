package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Top‑level error envelope:
 * `{ "error": {...}, "received_bytes": 1234, "account_id": 7 }`.
 * The extra fields are optional and may be absent.
 */
@Serializable
data class ApiErrorEnvelope(
    val error: ApiErrorBody? = null,
    val receivedBytes: Long? = null,
    val accountId: Long? = null,
)
