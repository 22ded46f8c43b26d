/*
 * Serializable snapshot of provider and model lists, stamped with a check-time string.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class AiCatalog(val checkedAt: String, val providers: List<AiProviderInfo>, val models: List<AiModelInfo>)
