package br.com.pritetec.inbox.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Tokens decorativos de cor do tema: base, brilhos azul e violeta e faixa.
 */
internal class Decor(
    val base: Color,
    val glowBlue: Color,
    val glowViolet: Color,
    val band: Color,
)
