/*
 * Holds the IMAP and SMTP settings and credentials for one mail account as a kotlinx.serialization
 * payload; fields absent from input take the listed defaults when decoded.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Email, both hosts, username and password have no default, so decoding fails when any of them is
 * missing.
 */
@Serializable
data class AccountCreateRequest(
    val email: String,
    val displayName: String? = null,
    val projectId: Long? = null,
    val imapHost: String,
    val imapPort: Int = 993,
    val imapTls: Boolean = true,
    val smtpHost: String,
    val smtpPort: Int = 465,
    val smtpTls: Boolean = true,
    val username: String,
    val password: String,
    val signatureHtml: String? = null,
    val skipTest: Boolean = false,
    val replaceAccountId: Long? = null,
)
