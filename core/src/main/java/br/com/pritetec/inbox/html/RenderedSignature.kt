package br.com.pritetec.inbox.html

/**
 * A signature rendered for sending: its HTML form paired with a plain-text twin.
 */
data class RenderedSignature(val html: String, val text: String) {
    /**
     * `true` when there is nothing to put after the body at all: no text and no marked-up copy.
     */
    val isEmpty: Boolean get() = text.isBlank() && html.isBlank()
}
