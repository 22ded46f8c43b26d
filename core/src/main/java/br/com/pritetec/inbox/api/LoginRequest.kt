/*
 * Serializable login payload with email, password, an optional TOTP code that defaults to null,
 * and device info.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    val totp: String? = null,
    val device: DeviceInfo,
)
