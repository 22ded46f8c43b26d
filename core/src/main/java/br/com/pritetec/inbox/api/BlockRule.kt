/*
 * Serializable record of a block rule: a kind and value under a scope, optionally tied to a
 * project or account, with hit counts and timestamps.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Only id, scope, kind and value must be present when decoding; missing fields fall back to null,
 * zero or false. Timestamps stay raw strings.
 */
@Serializable
data class BlockRule(
    val id: Long,
    val scope: String,
    val projectId: Long?              = null,
    val projectName: String?          = null,
    val accountId: Long?              = null,
    val accountEmail: String?         = null,
    val kind: String,
    val value: String,
    val note: String?                 = null,
    val hits: Int                     = 0,
    val lastHitAt: String?            = null,
    val createdAt: String?            = null,
    val createdBy: String?            = null,
    val canDelete: Boolean            = false,
    val purged: Int                   = 0,
)
