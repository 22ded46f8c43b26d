package br.com.pritetec.inbox.ui.composer

import br.com.pritetec.inbox.ui.components.FaGlyph

/**
 * Um ícone da barra do composer: o comando, o glifo Font Awesome e a dica.
 */
internal class ToolbarIcon(
    val command: FormatCommand,
    val glyph: FaGlyph,
    val tip: String,
)
