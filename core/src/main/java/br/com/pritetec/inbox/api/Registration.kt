/*
 * Holds one serializable registration record whose kind string drives three derived flags, while
 * defaults fill fields that are missing from decoded input.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class Registration(
    val id: Long,
    val kind: String = "new",
    val projectId: Long? = null,
    val slug: String,
    val name: String,
    val domain: String? = null,
    val wesmailerNamecode: String? = null,
    val mailboxEmail: String = "",
    val replyName: String? = null,
    val kitVersion: String? = null,
    val sourceIp: String? = null,
    val status: String = "pending",
    val createdAt: String = "",
    val suggestion: RegistrationSuggestion = RegistrationSuggestion(),
) {
    /**
     * Each flag compares kind exactly, so the default "new" or any unrecognised value leaves all
     * three false.
     */
    val isUpdate: Boolean get() = kind == "update"
    val isNewAccount: Boolean get() = kind == "account"
    val isRestore: Boolean get() = kind == "restore"
}
