/*
 * Serializable AI defaults: a map of named choices plus a cache lifetime text.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to an empty map and "5m".
 */
@Serializable
data class AiDefaults(
    val models: Map<String, AiChoice> = emptyMap(),
    val cacheTtl: String = "5m",
)
