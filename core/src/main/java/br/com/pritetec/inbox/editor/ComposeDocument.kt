package br.com.pritetec.inbox.editor

import br.com.pritetec.inbox.html.DisplayHtml
import br.com.pritetec.inbox.html.RenderedSignature
import br.com.pritetec.inbox.html.SendHtml

/**
 * The rich-text compose document.
 *
 * One HTML document holds:
 *
 * ```
 * <user content>                       <- what the user typed (re-editable)
 * <div class="wes-signature">…</div>   <- signature block
 * <div id="wes-quote" …>…</div>        <- inserted by Reply/Forward
 * ```
 *
 * The boundaries between blocks are not stored anywhere — they are derived from the
 * markers this object writes (`class="wes-signature"`, `id="wes-quote"`).
 *
 * On reopen the quote is peeled off by [withoutQuote]; whatever precedes the first quote
 * marker is user content and is never stripped.
 */
object ComposeDocument {

    /** Marker class on the signature `<div>`. */
    const val SIGNATURE_CLASS = "wes-signature"

    /** Id of the quote `<div>`. */
    const val QUOTE_ID = "wes-quote"

    /** Empty line used as the document body when there is no user content, so the caret
      * has a paragraph to land in. */
    const val CURSOR_LINE = "<div><br></div>"

    /** Start of the quote block; the quote runs from its opening tag to the end of the
      * document, in both formats:
      *  - reply:   `<div id="wes-quote" class="wes-quote">header<blockquote>body</blockquote></div>`
      *  - forward: `<div id="wes-quote" class="wes-forward">header…original…</div>`
      *
      * Detection keys on the `id` attribute alone (single-quoted, double-quoted or
      * unquoted) — not on the styling class or the rest of the opening tag. The user's own
      * blockquotes are never matched: the marker `<div>`, not `<blockquote>`, is the anchor.
      */
    private val quoteStart = Regex("""<div\b[^>]*\bid\s*=\s*["']?$QUOTE_ID["'\s>]""", RegexOption.IGNORE_CASE)

    /** Prefill for a fresh compose: the user content (or [CURSOR_LINE] when blank), then the
      * signature block if the signature is not empty, then the quote block. */
    fun initial(userHtml: String, signature: RenderedSignature?, quote: QuotedMessage?): String = buildString {
        // A whitespace-only body also becomes CURSOR_LINE, so the document never starts with the
        // signature or the quote.
        append(userHtml.ifBlank { CURSOR_LINE })
        // An empty signature adds no block at all, not an empty marker div.
        signature?.takeIf { !it.isEmpty }?.let { append(signatureBlock(it)) }
        if (quote != null) append(quoteBlock(quote))
    }

    fun signatureBlock(signature: RenderedSignature): String =
        """<div class="$SIGNATURE_CLASS">${signature.html}</div>"""

    fun quoteBlock(quote: QuotedMessage): String {
        // Each line is escaped before joining, so only the inserted <br> tags stay markup; "From:
        // a\nTo: b" becomes "<p>From: a<br>To: b</p>".
        val header = quote.header.lines().joinToString("<br>") { SendHtml.escape(it) }.let { "<p>$it</p>" }
        // The quoted original is sanitized before it is embedded.
        val body = DisplayHtml.sanitize(quote.html, false).html
        // Both variants carry the same id, so splitQuote finds either; the class only picks the
        // styling.
        return if (quote.forward) {
            """<div id="$QUOTE_ID" class="wes-forward">$header$body</div>"""
        } else {
            """<div id="$QUOTE_ID" class="wes-quote">$header<blockquote type="cite">$body</blockquote></div>"""
        }
    }

    /** Splits user content from a trailing quote block: everything before the first quote
      * marker, and the rest (or null when there is no marker). */
    fun splitQuote(html: String): Pair<String, String?> {
        // The first marker wins, and everything from it to the end counts as quote.
        val m = quoteStart.find(html) ?: return html to null
        // The split point is the div's opening '<', so the marker tag goes with the quote and the
        // two halves concatenate back to the input.
        return html.substring(0, m.range.first) to html.substring(m.range.first)
    }

    /** The user-content portion for the editor. */
    fun withoutQuote(html: String): String = splitQuote(html).first

    /** Document -> send body. The user part ships verbatim; only the quote part is
      * sanitized. */
    fun fromSent(html: String): String {
        val (user, quote) = splitQuote(html)
        // With no marker the user part is returned unchanged and nothing is appended.
        return user + (quote?.let { DisplayHtml.sanitize(it, false).html } ?: "")
    }
}
