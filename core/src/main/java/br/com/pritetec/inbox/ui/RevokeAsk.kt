/*
 * A request to revoke one device by id; a null id means revoking all other devices.
 */
package br.com.pritetec.inbox.ui

internal data class RevokeAsk(
    val id: Long?,
    val label: String,
)
