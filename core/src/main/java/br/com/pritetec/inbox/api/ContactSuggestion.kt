package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Only email is required when decoding; an omitted source becomes "recent".
 */
@Serializable
data class ContactSuggestion(
    val email: String,
    val name: String? = null,
    val source: String = "recent",
    val contactId: Long? = null,
    val scope: String? = null,
) {
    /**
     * "Nome <email>" se houver nome nao vazio, senao o email cru.
     */
    fun recipient(): String = if (name.isNullOrBlank()) email else "$name <$email>"
}
