package br.com.pritetec.inbox.html

/**
 * Attribute filtering and URL handling for sanitized HTML. Event handlers, invalid attribute
 * names, and unsafe URLs/CSS are dropped; `data-wes-*` stays reserved for the app.
 */
internal class AttributeFilter(
    private val imagesAllowed: Boolean,
    private val scopeId: String?,
    private val remote: MutableSet<String>,
) {
    val remoteImages = RemoteImages(imagesAllowed, remote)

    fun filter(element: String, attrs: List<Pair<String, String?>>): List<Pair<String, String?>> {
        val kept = ArrayList<Pair<String, String?>>()
        var imageSrc: String? = null
        var imageData: String? = null
        // HTML keeps only the first occurrence of a repeated attribute; a later duplicate must not
        // slip past the filter or win the value.
        val seen = HashSet<String>()
        for ((name, raw) in attrs) {
            if (!seen.add(name)) continue
            // Only names made of letters, digits, '-' and '_' survive; anything else is dropped
            // rather than rewritten.
            if (!name.all { it.isLetterOrDigit() || it == '-' || it == '_' } ||
                name.startsWith("on") || isDocumentName(element, name)
            ) continue
            // Entities are decoded before any check, so an encoded scheme in an href is judged by
            // its decoded form.
            val value = raw?.let { HtmlEscape.decodeEntities(it) }
            if (name == "style") {
                if (value != null) {
                    // A style that sanitizes to blank is dropped entirely.
                    CssSanitizer.sanitize(value, remoteImages).takeIf { it.isNotBlank() }
                        ?.let { kept += "style" to it }
                }
                continue
            }
            // The first remote candidate wins; a data image always replaces the previous one.
            if (element == "img" && imageAttribute(
                    name,
                    value,
                    set = { if (imageSrc == null) imageSrc = it },
                    data = { imageData = it },
                )
            ) {
                continue
            }
            // `data-wes-*` is reserved for the app.
            if (name.startsWith("data-wes-")) continue
            // Except for link `href` and `background`, these return null and are dropped,
            // including `src`/`srcset` on non-img elements.
            if (name in URL_ATTRS) {
                urlAttribute(element, name, value)?.let { kept += name to it }
            } else if (scopeId != null && name == "id") {
                // With scopeId "m1", id "top" becomes "m1-top"; blank ids are dropped.
                value?.trim()?.takeIf { it.isNotEmpty() }?.let { kept += "id" to "$scopeId-$it" }
            } else {
                kept += name to value
            }
        }

        if (element == "img") {
            when {
                // Data images win over any remote candidate and are not recorded in `remote`.
                imageData != null -> kept.add(0, "src" to imageData!!)
                imageSrc != null -> {
                    // The URL is recorded even when images are blocked.
                    remote.add(imageSrc!!)
                    // Blocked: keep the URL under a data-* attribute the app can re-render from later.
                    val key = if (imagesAllowed) "src" else "data-wes-remote-src"
                    kept.add(0, key to imageSrc!!)
                }
            }
        }

        return withBackgroundAsStyle(kept)
    }

    /** Moves a `background` attribute into the style as a sanitized `background-image`. */
    private fun withBackgroundAsStyle(kept: MutableList<Pair<String, String?>>): MutableList<Pair<String, String?>> {
        val index = kept.indexOfFirst { it.first == "background" }
        if (index < 0) return kept

        // A valueless `background` is removed with nothing added.
        val url = kept.removeAt(index).second ?: return kept
        val claimed = CssSanitizer.sanitize("background-image:url(\"$url\")", remoteImages.counted(false)) + ";"

        val styleIndex = kept.indexOfFirst { it.first == "style" }
        if (styleIndex < 0) {
            kept.add("style" to claimed)
        } else {
            // The background declaration goes first and ends with ";", so any `background-image`
            // already in the element's own style comes later and wins.
            val merged = claimed + (kept[styleIndex].second ?: "")
            kept[styleIndex] = "style" to merged
        }

        return kept
    }

    /** A `name` attribute on an element whose name is exposed on the document. */
    private fun isDocumentName(element: String, name: String): Boolean = name == "name" && element in DOCUMENT_NAMED

    private fun urlAttribute(element: String, name: String, value: String?): String? {
        val v = value?.trim().orEmpty()
        return when {
            (element == "a" || element == "area") && name == "href" ->
                v.takeIf { HtmlLinks.hasSafeScheme(it) }
            name == "background" ->
                if (isDataImage(v)) v else remoteUrl(v)?.let { remoteImages.offer(it) }
            else -> null
        }
    }

    private fun imageAttribute(
        name: String,
        value: String?,
        set: (String) -> Unit,
        data: (String) -> Unit,
    ): Boolean = when (name) {
        "src" -> {
            val v = value?.trim().orEmpty()
            // Returning true means `src` never reaches `kept` directly; an unusable value simply
            // leaves no image source.
            if (isDataImage(v)) data(v) else remoteUrl(v)?.let(set)
            true
        }
        "srcset" -> {
            // Take the URL of the first candidate.
            val url = value?.trim()?.split(',')?.firstOrNull()?.trim()
                ?.split(Regex("\\s+"))?.firstOrNull()
            // For "a.png 1x, b.png 2x" this yields "a.png"; descriptors are ignored.
            remoteUrl(url)?.let(set)
            true
        }
        "data-wes-remote-src" -> {
            remoteUrl(value)?.let(set)
            true
        }
        else -> false
    }

    private fun remoteUrl(v: String?): String? {
        val t = v?.trim() ?: return null
        return when {
            HtmlLinks.isWeb(t) -> t
            // A protocol-relative URL is pinned to https rather than inheriting the page's scheme.
            t.startsWith("//") -> "https:$t"
            else -> null
        }
    }

    private fun isDataImage(v: String): Boolean = v.startsWith("data:image/", ignoreCase = true)

    private companion object {
        /** Attributes handled by [urlAttribute]; all but link `href` and `background` are dropped. */
        val URL_ATTRS = setOf(
            "src", "srcset", "background", "poster", "lowsrc", "dynsrc",
            "action", "formaction", "data", "codebase", "classid", "archive",
            "href", "longdesc", "ping", "manifest", "cite", "profile", "icon",
            "srcdoc", "imagesrcset", "http-equiv", "target", "content", "itemtype", "itemid", "rel",
            "integrity", "nonce", "formtarget", "autofocus", "contenteditable", "draggable",
        )

        /** Elements whose `name` attribute is dropped. */
        val DOCUMENT_NAMED = setOf("img", "embed", "form", "iframe", "object")
    }
}
