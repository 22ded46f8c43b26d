package br.com.pritetec.inbox.ui.components

import androidx.compose.ui.graphics.Color

/**
 * One swatch in [ProjectPalette]: a `hex` string and a human-readable
 * `label` for the color.
 */
data class ProjectColor(val hex: String, val label: String) {
    /** Convenience: returns the [Color] for this swatch. Throws if
     *  the hex can't be parsed. */
    val color: Color get() = requireNotNull(ProjectPalette.parse(hex))
}
