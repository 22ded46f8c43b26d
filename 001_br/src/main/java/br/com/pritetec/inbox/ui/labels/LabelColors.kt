package br.com.pritetec.inbox.ui.labels

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** Paleta dos marcadores e utilitários de cor. */
object LabelColors {
    val palette = listOf(
        "#D32F2F", "#F4511E", "#F6BF26", "#7CB342",
        "#0B8043", "#009688", "#039BE5", "#3F51B5",
        "#8E24AA", "#D81B60", "#795548", "#616161",
    )

    private const val HEX = 16
    private const val HEX_LEN = 6
    private const val OPAQUE = 0xFF000000L
    private const val GRAY = 0xFF757575L
    private const val LIGHT = 0.5f

    /** Cor hex ("#RRGGBB") → Color; inválida vira cinza. */
    fun parse(hex: String): Color {
        val clean = hex.removePrefix("#")
        // Only exactly six digits parse, so three- or eight-digit forms become GRAY. OR-ing in
        // OPAQUE forces full alpha: "D32F2F" becomes 0xFFD32F2F.
        if (clean.length == HEX_LEN) clean.toLongOrNull(HEX)?.let { return Color(OPAQUE or it) }
        return Color(GRAY)
    }

    /** Cor do texto por cima: preto no claro, branco no escuro. */
    fun onColor(c: Color): Color = if (c.luminance() > LIGHT) Color.Black else Color.White
}
