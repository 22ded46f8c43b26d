package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Um provedor de IA: [id] identifica o provedor; [label] é o nome legível. */
@Serializable
data class AiProviderInfo(val id: String, val label: String)
