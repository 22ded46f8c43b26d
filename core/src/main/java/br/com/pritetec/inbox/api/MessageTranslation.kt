/*
 * Serializable translation result whose status, target language (default pt-BR) and translated
 * subject and body fields describe one message translation.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class MessageTranslation(
    val status: String,
    val sourceLang: String? = null,
    val targetLang: String = "pt-BR",
    val subject: String? = null,
    val bodyHtml: String? = null,
    val bodyText: String? = null,
    val partial: Boolean = false,
    val cached: Boolean = false,
    val usage: AiUsage? = null,
) {
    /**
     * True only when status is exactly "translated"; any other value, including different casing,
     * counts as untranslated.
     */
    val translated: Boolean get() = status == "translated"
}
