package br.com.pritetec.inbox.html

/**
 * Sanitises email HTML for read-only display: tags are dropped or kept by the lists below,
 * attributes pass through [AttributeFilter], and the markup is rebuilt token by token.
 */
object DisplayHtml {

    /** @property html the sanitised markup
     *  @property remoteImages remote image URLs met while sanitising */
    data class Sanitized(val html: String, val remoteImages: List<String>)

    /** @param scopeId non-null keeps the message's own `<style>` CSS scoped to that id and
     *  balances the emitted tags; null emits end tags as they come. */
    fun sanitize(html: String, imagesAllowed: Boolean, scopeId: String? = null): Sanitized =
        DisplaySanitizer(html, imagesAllowed, scopeId).run()

    /**
     * Unlike a `<style>` element in [sanitize], the result is never scoped to an id.
     */
    fun sanitizeCss(css: String) = CssSanitizer.sanitize(css)

    /**
     * Only letters, digits and '-' pass, so a name cannot carry quotes, spaces or '>' into the
     * rebuilt markup. An empty name also passes.
     */
    internal fun isSafeName(name: String): Boolean = name.all { it.isLetterOrDigit() || it == '-' }

    /** Tags dropped on their own; their content still flows. */
    internal val TAG_DROP = setOf(
        "html", "head", "link", "meta", "base", "frame", "embed", "param", "source", "track",
        "form", "input", "button", "noscript", "keygen", "isindex", "picture", "dialog", "slot",
    )

    /** Raw-text elements: dropped WITH their content. */
    internal val RAW_TEXT_DROP =
        setOf("script", "textarea", "title", "xmp", "iframe", "noembed", "noframes", "template")

    /** Dropped whole subtree: everything up to the balanced close is swallowed. */
    internal val SUBTREE_DROP =
        setOf("svg", "math", "object", "applet", "video", "audio", "select", "frameset", "canvas", "portal")

    /**
     * Elements with no end tag. The sanitizer never pushes them onto its open stack, so a stray
     * end tag for one closes nothing.
     */
    internal val VOID_ELEMENTS = setOf(
        "area", "base", "br", "col", "embed", "hr", "img", "input", "keygen",
        "link", "meta", "param", "source", "track", "wbr",
    )
}
