/*
 * Serializable record of one agent connection, with its send mode, delay, pause flag and scopes.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * When decoding, any absent field takes its default, so only id and name must be present.
 */
@Serializable
data class AgentConnection(
    val id: Long,
    val name: String,
    val clientName: String? = null,
    val redirectHost: String? = null,
    val scopes: List<String> = emptyList(),
    val sendMode: String = "delayed",
    val sendDelayMin: Int = 5,
    val paused: Boolean = false,
    val createdAt: String = "",
    val lastUsedAt: String? = null,
)
