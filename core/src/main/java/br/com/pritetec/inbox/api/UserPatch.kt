/*
 * Holds a set of optional user fields as a value that kotlinx serialization can read and write.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so any subset can be given, and input that lacks a field decodes
 * it as null.
 */
@Serializable
data class UserPatch(
    val name: String? = null,
    val email: String? = null,
    val password: String? = null,
    val jobTitle: String? = null,
    val isSuperadmin: Boolean? = null,
    val canAddPersonalAccounts: Boolean? = null,
    val disabled: Boolean? = null,
)
