/*
 * Serializable suggestion of IMAP and SMTP connection settings; every field has a default, so JSON
 * lacking any key still decodes.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class RegistrationSuggestion(
    val accountId: Long? = null,
    val imapHost: String = "",
    val imapPort: Int = 993,
    val imapTls: Boolean = true,
    val smtpHost: String = "",
    val smtpPort: Int = 465,
    val smtpTls: Boolean = true,
    val username: String = "",
)
