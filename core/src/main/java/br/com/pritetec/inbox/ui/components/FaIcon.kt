package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp

import br.com.pritetec.inbox.resources.Res
import br.com.pritetec.inbox.resources.fa_duotone_regular

import org.jetbrains.compose.resources.Font

/** Opacidade da camada de trás (secundária) do ícone duotone. */
const val DUOTONE_SECONDARY_ALPHA = 0.4f

/** Opacidade da camada secundária do ícone duotone em estado ativo. */
const val DUOTONE_ACTIVE_ALPHA = 0.7f

/** Tamanhos de ícone fixos, para quando o ícone não deve seguir o texto ao lado. */
object FaIconSize {
    /** Ícone dentro de um botão de texto, ao lado do rótulo. */
    val inline = 14.sp
}

/** A largura da área de cada ícone é 1,25 vezes seu tamanho. */
private const val BOX_WIDTH = 1.25f

/**
 * Ícone Font Awesome **Duotone** Regular, renderizado como texto com duas camadas. O ícone da
 * frente ([FaGlyph.primary]) é pintado com [color]; o de trás ([FaGlyph.secondary]) com
 * [secondaryColor] (sem ela, a mesma [color]) atenuada por [secondaryAlpha] (padrão 0.4).
 *
 * O tamanho do ícone é aplicado ao tamanho da fonte; sem [size], usa o tamanho do estilo de texto atual.
 * [fontSize], [tint], [alpha] e [label] são outros nomes de [size], [color], [secondaryAlpha] e
 * [contentDescription].
 * A semântica fica a critério do chamador: passe [contentDescription]
 * para ícones funcionais; use `null` em ícones decorativos ao lado de um rótulo visível.
 */
@Composable
fun FaIcon(
    glyph: FaGlyph,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    size: TextUnit = TextUnit.Unspecified,
    color: Color = LocalContentColor.current,
    secondaryColor: Color = Color.Unspecified,
    secondaryAlpha: Float = DUOTONE_SECONDARY_ALPHA,
    /** Outro nome de [size], como parte das telas o passa. */
    fontSize: TextUnit = size,
    /** Outro nome de [color]. */
    tint: Color = color,
    /** Outro nome de [secondaryAlpha]. */
    alpha: Float = secondaryAlpha,
    /** Outro nome de [contentDescription]. */
    label: String? = contentDescription,
) {
    val contentDescription = label
    val textSize = if (fontSize.isSpecified) fontSize else LocalTextStyle.current.fontSize
    // Sem cor própria, a camada de trás usa a mesma cor da frente.
    val back = if (secondaryColor.isSpecified) secondaryColor else tint
    val fontFamily = FontFamily(Font(Res.font.fa_duotone_regular))
    val textStyle = remember(fontFamily, textSize) {
        // A line height equal to the font size keeps each text line as tall as the box.
        TextStyle(fontSize = textSize, fontFamily = fontFamily, textAlign = TextAlign.Center, lineHeight = textSize)
    }
    val sizeDp = with(LocalDensity.current) { textSize.toDp() }

    // Se o chamador deu uma rotulagem de acessibilidade, defina-a no Box combinado;
    // senão, remova completamente o ícone da árvore semântica (decorativo).
    val semanticsModifier = if (contentDescription != null) {
        // Clearing replaces the semantics of both glyph texts, so only this description is
        // announced, not the characters.
        Modifier.clearAndSetSemantics {
            this.contentDescription = contentDescription
            this.role = Role.Image
        }
    } else {
        // With no description, the glyph characters are also removed from the accessibility tree.
        Modifier.clearAndSetSemantics { }
    }

    // The box is wider than tall, e.g. 16sp at font scale 1 gives 16dp high by 20dp wide.
    Box(
        modifier
            .then(semanticsModifier)
            .size(width = sizeDp * BOX_WIDTH, height = sizeDp),
        contentAlignment = Alignment.Center,
    ) {
        // The secondary layer is drawn first so the primary glyph paints on top of it. Its alpha
        // multiplies the colour's own alpha, e.g. 1.0 × 0.4 = 0.4, or 0.5 × 0.4 = 0.2 for a
        // half-transparent colour.
        BasicText(text = glyph.secondary, style = textStyle.copy(color = back.copy(alpha = back.alpha * alpha)))
        BasicText(text = glyph.primary, style = textStyle.copy(color = tint))
    }
}
