/*
 * Carries the status of one outbox message; when decoded with kotlinx.serialization, every field
 * except clientUuid and status may be absent and then takes its default.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class OutboxStatus(
    val clientUuid: String,
    val status: String,
    val route: String? = null,
    val fallbackUsed: Boolean = false,
    val error: String? = null,
    val sentMessageId: String? = null,
    val threadId: Long? = null,
    val deliveryStatus: String? = null,
    val deliveryDetail: String? = null,
)
