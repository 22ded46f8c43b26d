/*
 * Serializable auth result: both tokens are required, while expiry, device id, user and device key
 * default to null when absent.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val accessToken: String,
    val accessExpiresAt: String? = null,
    val refreshToken: String,
    val deviceId: Long? = null,
    val user: User? = null,
    val deviceKey: String? = null,
)
