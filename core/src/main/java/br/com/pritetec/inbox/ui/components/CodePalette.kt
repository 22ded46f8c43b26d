package br.com.pritetec.inbox.ui.components

import androidx.compose.ui.graphics.Color
import br.com.pritetec.inbox.editor.script.TokenKind

/** As cores do realce de código. */
internal class CodePalette(
    val background: Color,
    val gutter: Color,
    val gutterText: Color,
    val plain: Color,
    val colors: Map<TokenKind, Color>,
)
