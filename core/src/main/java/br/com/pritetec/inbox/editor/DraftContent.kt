package br.com.pritetec.inbox.editor

import br.com.pritetec.inbox.data.DraftPayload

/**
 * A draft fetched from the server, decoded into the form the editor builds the compose
 * document from.
 *
 * Two shapes, disjoint by `format`:
 *  - [Document] (format >= 4) — the stored HTML document.
 *  - [Legacy] (format < 4) — the text body plus the structured inputs, from which the
 *    document has to be reconstructed.
 */
sealed interface DraftContent {

    /** Format >= 4 — the stored document. */
    data class Document(val html: String) : DraftContent

    /** Pre-format-4 draft: the text body plus the structured inputs saved with it. */
    data class Legacy(
        val text: String,
        val isMarkdown: Boolean,
        val noSignature: Boolean,
        val quotedMessageId: Long?,
    ) : DraftContent

    companion object {
        /**
         * A format-4 draft with no stored HTML becomes an empty document.
         */
        fun of(p: DraftPayload): DraftContent = if (p.format >= DraftPayload.FORMAT_DOCUMENT) {
            Document(p.html ?: "")
        } else {
            // For example, format 2 gives plain text that keeps its flag and quote id, while
            // format 1 gives plain text with no signature and no quote.
            Legacy(
                text = p.text,
                // Format 3 means the body is Markdown; below 3 the body is plain.
                isMarkdown = p.format >= DraftPayload.FORMAT_RICH,
                // Drafts below format 2 get no signature.
                noSignature = p.noSignature || p.format < DraftPayload.FORMAT_SPLIT,
                quotedMessageId = if (p.format >= DraftPayload.FORMAT_SPLIT) p.quotedMessageId else null,
            )
        }
    }
}
