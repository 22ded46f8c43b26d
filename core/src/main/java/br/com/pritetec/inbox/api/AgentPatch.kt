/*
 * Holds optional agent changes; every field defaults to null, so a patch can carry any subset.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class AgentPatch(
    val name: String? = null,
    val paused: Boolean? = null,
    val scopes: List<String>? = null,
    val sendMode: String? = null,
    val sendDelayMin: Int? = null,
)
