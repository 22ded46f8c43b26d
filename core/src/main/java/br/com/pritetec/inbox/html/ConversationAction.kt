/*
 * Turns actions inside a conversation into custom-scheme link strings and reads such links back as
 * typed actions. The builder functions write either "<scheme><verb>/<id>" for message and
 * attachment actions or "<scheme><verb>?u=<encoded URL>" for link actions. parse tries the URL
 * form first, then the id form, and returns null for anything else. A link round-trips only when
 * the verb written by a builder matches a branch in parse. attachmentIdOf reuses parse and yields
 * an id for the four attachment actions only.
 */
package br.com.pritetec.inbox.html

import io.ktor.http.decodeURLQueryComponent
import io.ktor.http.encodeURLParameter

/**
 * Links de navegação dentro da conversa.
 */
sealed interface ConversationAction {
    data class Reply(val messageId: Long) : ConversationAction
    data class ReplyAll(val messageId: Long) : ConversationAction
    data class Forward(val messageId: Long) : ConversationAction
    data class LoadImages(val messageId: Long) : ConversationAction
    data class SaveAttachment(val attachmentId: Long) : ConversationAction
    data class OpenAttachment(val attachmentId: Long) : ConversationAction
    data class ViewAttachment(val attachmentId: Long) : ConversationAction
    data class AttachmentMenu(val attachmentId: Long) : ConversationAction
    data class ViewLink(val url: String) : ConversationAction
    data class ExternalLink(val url: String) : ConversationAction
    data class CopyLink(val url: String) : ConversationAction

    companion object {
        const val SCHEME = "wes-action://"

        // wes-action://<verbo>/<id numérico de até 18 dígitos>; o verbo é
        // comparado sem decodificar porcentagem
        private val byId =
            Regex("^$SCHEME([a-z-]+)/(\\d{1,18})$")

        // wes-action://<verbo de link>?u=<URL codificada>; só os três verbos
        // de link são aceitos
        private val byUrl =
            Regex("^${SCHEME}(link-view|link-external|link-copy)\\?u=([^#\\s]+)$")

        /**
         * Called only with the three verbs byUrl accepts, so the else branch stands for link-copy.
         * The http/https check runs on the decoded target and ignores letter case.
         */
        private fun withUrl(kind: String, target: String): ConversationAction? {
            if (!target.startsWith("http://", true) && !target.startsWith("https://", true)) {
                return null // apenas links http/https
            }
            return when (kind) {
                "link-view" -> ViewLink(target)
                "link-external" -> ExternalLink(target)
                else -> CopyLink(target)
            }
        }

        fun parse(url: String): ConversationAction? {
            // espaços nas bordas do href são ignorados
            val u = url.trim()
            byUrl.matchEntire(u)?.let { m ->
                return withUrl(m.groupValues[1], m.groupValues[2].decodeURLQueryComponent())
            }
            // match parcial aceitaria "reply/1abc" como a mensagem 1
            val m = byId.matchEntire(u) ?: return null
            // A number of at most 18 digits always fits in a Long, so this fallback is not reached
            // for input that passed the pattern.
            val id = m.groupValues[2].toLongOrNull() ?: return null
            return when (m.groupValues[1]) {
                "reply" -> Reply(id)
                "reply-all" -> ReplyAll(id)
                "forward" -> Forward(id)
                "load-images" -> LoadImages(id)
                "attachment-save" -> SaveAttachment(id)
                "attachment-open" -> OpenAttachment(id)
                "attachment-view" -> ViewAttachment(id)
                "attachment-menu" -> AttachmentMenu(id)
                else -> null
            }
        }

        /**
         * These links round-trip through parse only for ids from zero up to 18 digits. A negative
         * id produces "/-1", which the pattern rejects.
         */
        fun reply(id: Long) = "${SCHEME}reply/$id"
        fun replyAll(id: Long) = "${SCHEME}reply-all/$id"
        fun forward(id: Long) = "${SCHEME}forward/$id"
        fun loadImages(id: Long) = "${SCHEME}load-images/$id"
        fun saveAttachment(id: Long) = "${SCHEME}attachment-save/$id"
        fun openAttachment(id: Long) = "${SCHEME}attachment-open/$id"
        fun viewAttachment(id: Long) = "${SCHEME}attachment-view/$id"
        fun attachmentMenu(id: Long) = "${SCHEME}attachment-menu/$id"

        /**
         * Encoding keeps any ?, & or # inside the URL from splitting the u= query. parse decodes
         * it back before the scheme check.
         */
        fun viewLink(url: String) = "${SCHEME}link-view?u=${url.encodeURLParameter()}"
        fun externalLink(url: String) = "${SCHEME}link-external?u=${url.encodeURLParameter()}"
        fun copyLink(url: String) = "${SCHEME}link-copy?u=${url.encodeURLParameter()}"

        /** Se o [href] abre um anexo, o id dele; `null` para links comuns. */
        fun attachmentIdOf(href: String): Long? = when (val a = parse(href)) {
            is ViewAttachment -> a.attachmentId
            is AttachmentMenu -> a.attachmentId
            is OpenAttachment -> a.attachmentId
            is SaveAttachment -> a.attachmentId
            else -> null
        }
    }
}
