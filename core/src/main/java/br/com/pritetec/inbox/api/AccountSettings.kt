/*
 * Holds one mail account's server connection, signature, sync status and appearance settings as a
 * serializable data class that also satisfies AccountAppearance.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Only id and email lack defaults, so kotlinx.serialization requires just those two and fills the
 * rest, for example IMAP port 993 and SMTP port 465 with TLS on.
 */
@Serializable
data class AccountSettings(
    override val id: Long,
    override val email: String,
    override val displayName: String? = null,
    override val projectId: Long? = null,
    val ownerUserId: Long? = null,
    val imapHost: String = "",
    val imapPort: Int = 993,
    val imapTls: Boolean = true,
    val smtpHost: String = "",
    val smtpPort: Int = 465,
    val smtpTls: Boolean = true,
    val username: String = "",
    val signatureHtml: String? = null,
    val signatureOnNew: Boolean = true,
    val signatureOnReply: Boolean = true,
    val signatureOnForward: Boolean = false,
    val syncEnabled: Boolean = true,
    val lastSyncAt: String? = null,
    val lastError: String? = null,
    val syncState: String? = null,
    val authFailures: Int = 0,
    val authBlockedAt: String? = null,
    override val icon: String? = null,
    override val color: String? = null,
    override val iconSource: String? = null,
    override val iconImageHash: String? = null,
    val iconUrl: String? = null,
    val replaced: ReplacedAccount? = null,
) : AccountAppearance
