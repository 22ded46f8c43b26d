package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * A device connected to the account: stable identity, a label to display,
 * and timestamps for "connected since" / "last seen".
 */
@Serializable
data class ConnectedDevice(
    val id: Long,
    val platform: String,
    val name: String,
    val createdAt: String = "",
    val lastSeenAt: String? = null,
    val current: Boolean = false,
)
