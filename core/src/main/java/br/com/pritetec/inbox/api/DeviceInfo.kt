/*
 * Describes a device for kotlinx serialization; key defaults to null, so decoded input may omit
 * it.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val platform: String,
    val name: String,
    val key: String? = null
)
