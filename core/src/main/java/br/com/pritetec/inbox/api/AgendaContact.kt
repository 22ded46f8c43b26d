package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** A contact from the Agenda. */
@Serializable
data class AgendaContact(
    val id: Long,
    val scope: String,
    val scopeLabel: String = "",
    val projectId: Long? = null,
    val accountId: Long? = null,
    val email: String,
    val name: String? = null,
    val note: String? = null,
    val useCount: Int = 0,
    val lastUsedAt: String? = null,
    val canEdit: Boolean = false,
) {
    /** "Name <email>", or bare email when the name is null or blank. */
    fun recipient(): String = if (name.isNullOrBlank()) email else "$name <$email>"
}
