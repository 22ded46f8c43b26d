/*
 * Describes an administrator record that kotlinx.serialization can encode and decode, with role
 * flags, string timestamps, memberships and personal-account references.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, so an absent canAddPersonalAccounts
 * becomes true while absent flags stay false.
 */
@Serializable
data class AdminUser(
    val id: Long,
    val name: String,
    val email: String,
    val jobTitle: String? = null,
    val isSuperadmin: Boolean = false,
    val canAddPersonalAccounts: Boolean = true,
    val disabled: Boolean = false,
    val createdAt: String? = null,
    val lastSeenAt: String? = null,
    val projects: List<Membership> = emptyList(),
    val personalAccounts: List<PersonalAccountRef> = emptyList(),
)
