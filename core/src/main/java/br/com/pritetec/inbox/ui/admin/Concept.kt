/*
 * Groups an icon glyph with a title, subtitle and body text.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.ui.components.FaGlyph

internal class Concept(
    val icon: FaGlyph,
    val title: String,
    val subtitle: String,
    val text: String,
)
