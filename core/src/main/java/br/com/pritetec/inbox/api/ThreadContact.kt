package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Identidade do contato num ticket.
 * `ticketCode` = código do ticket.
 */
@Serializable
data class ThreadContact(
    val externalId: String? = null,
    val name: String? = null,
    val email: String? = null,
    val ticketCode: String? = null,
    val pending: Boolean = false
)
