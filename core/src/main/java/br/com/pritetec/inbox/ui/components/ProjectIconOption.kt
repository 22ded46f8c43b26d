package br.com.pritetec.inbox.ui.components

/**
 * An icon choice: a [FaGlyph] with a display `label` and extra
 * `keywords`.
 */
data class ProjectIconOption(val glyph: FaGlyph, val label: String, val keywords: String) {
    /** Font Awesome name of the glyph. */
    val name: String get() = glyph.faName
}
