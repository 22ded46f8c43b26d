/*
 * Serializable result carrying a success flag, an optional error defaulting to null, and the
 * AiCredential.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class AiTestResult(
    val ok: Boolean,
    val error: String? = null,
    val credential: AiCredential,
)
