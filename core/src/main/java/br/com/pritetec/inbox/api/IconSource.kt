/*
 * Maps icon sources to their API strings; only Site and Url count as images.
 */
package br.com.pritetec.inbox.api

/** Where an icon comes from. */
enum class IconSource(val api: String) {
    Site("site"), Url("url"), Glyph("glyph"), Initial("initial");

    val isImage: Boolean get() = this == Site || this == Url

    companion object {
        /**
         * A null or unmatched string yields null rather than throwing.
         */
        fun fromApi(value: String?): IconSource? = entries.firstOrNull { it.api == value }
    }
}
