/*
 * Serializable record of one mail account: signature settings, sync and auth-failure status,
 * folders, plus the identity and icon fields that AccountAppearance declares.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Only id and email lack defaults, so decoding input that omits the other fields still succeeds;
 * signatures default on for new mail and replies, and off for forwards.
 */
@Serializable
data class Account(
    override val id: Long,
    override val email: String,
    override val displayName: String? = null,
    override val projectId: Long? = null,
    val signatureHtml: String? = null,
    val signatureOnNew: Boolean = true,
    val signatureOnReply: Boolean = true,
    val signatureOnForward: Boolean = false,
    val lastSyncAt: String? = null,
    val lastError: String? = null,
    val syncState: String? = null,
    val authFailures: Int = 0,
    val authBlockedAt: String? = null,
    val folders: List<Folder> = emptyList(),
    override val icon: String? = null,
    override val color: String? = null,
    override val iconSource: String? = null,
    override val iconImageHash: String? = null,
) : AccountAppearance
