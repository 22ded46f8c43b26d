package br.com.pritetec.inbox.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import br.com.pritetec.inbox.resources.Res
import br.com.pritetec.inbox.resources.brand_mark
import br.com.pritetec.inbox.resources.poppins_extrabold
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.imageResource

/**
 * Paleta da marca. No escuro, Azul e Violeta usam variantes mais claras.
 */
object Brand {
    /** Azul #0E7BFF. */
    val blue = Color(0xFF0E7BFF)

    /** Azul Navy #0B1433. */
    val navy = Color(0xFF0B1433)

    /** Violeta #8A12F2. */
    val violet = Color(0xFF8A12F2)

    /** Azul mais claro, para superficies escuras. */
    val blueOnDark = Color(0xFF6FA3FF)

    /** Violeta mais claro, para superficies escuras. */
    val violetOnDark = Color(0xFFC08BFF)
}

private const val PANE_ALPHA = 0.72f
/**
 * Surfaces with luminance above this value count as light.
 */
private const val HALF = 0.5f
// Cores derivadas dos roles do ColorScheme.
val ColorScheme.paneBackground: Color get() = surfaceContainerLow.copy(alpha = PANE_ALPHA)
/**
 * In a light scheme the selected row uses strong primary; in a dark one it uses the softer
 * container. Keep onSelectedRow on the same branch.
 */
val ColorScheme.selectedRow: Color get() = if (isLight()) primary else primaryContainer
val ColorScheme.onSelectedRow: Color get() = if (isLight()) onPrimary else onPrimaryContainer

// Tema claro quando a superfície tem luminância acima da metade.
private fun ColorScheme.isLight(): Boolean = surface.luminance() > HALF

@Composable
private fun brandFont(): FontFamily {
    val font = Font(Res.font.poppins_extrabold, weight = FontWeight.ExtraBold)
    return FontFamily(font)
}

/** "WeS Inbox": "WeS" vive na paleta navy da logo (white no dark), "Inbox" no degradê azul->violeta; acompanha o toggle via [LocalDarkTheme]. */
@Composable
fun BrandLogo(
    /** Altura do selo (gato); o texto e os espaçamentos são derivados dela. */
    height: Dp = 28.dp,
    modifier: Modifier = Modifier,
    /** Linha opcional abaixo do wordmark (ex.: endereço público do app). */
    caption: (@Composable () -> Unit)? = null,
) {
    val dark = LocalDarkTheme.current
    val inboxGradient =
        if (dark) listOf(Brand.blueOnDark, Brand.violetOnDark) else listOf(Brand.blue, Brand.violet)
    val wordmark = buildAnnotatedString {
        // The trailing space inside "WeS " is the only gap between the two words.
        withStyle(SpanStyle(color = if (dark) Color.White else Brand.navy)) { append("WeS ") }
        withStyle(SpanStyle(brush = Brush.horizontalGradient(inboxGradient))) { append("Inbox") }
    }
    // Spacing and font size scale with the badge height, e.g. 28.dp gives about 7.84dp of gap and
    // 21.84sp text.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(height * 0.28f), verticalAlignment = Alignment.CenterVertically) {
        // Selo, fixado na altura informada.
        Image(
            imageResource(Res.drawable.brand_mark),
            contentDescription = null,
            modifier = Modifier.height(height),
            filterQuality = FilterQuality.High,
        )
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                wordmark,
                maxLines = 1,
                style = TextStyle(
                    fontFamily = brandFont(),
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = (height.value * 0.78f).sp,
                    letterSpacing = (-0.02).em,
                ),
            )
            // The caption is centred under the wordmark.
            caption?.invoke()
        }
    }
}

/** Fundo com 2 radiais (topo-dir, base-esq) e duas faixas em curva nos cantos. */
@Composable
fun BrandBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val dark = LocalDarkTheme.current
    // Remembered per theme so drawBehind gets the same lambda across recompositions; a new one is
    // built only when dark mode flips.
    val drawDecor: DrawScope.() -> Unit = remember(dark) {
        { drawBrandBackground(if (dark) DarkDecor else LightDecor) }
    }
    Box(modifier.fillMaxSize().drawBehind(drawDecor), content = content)
}

private val LightDecor = Decor(
    Color(0xFFF5F6FC),
    Color(0x553D7BFF),        // ~33%
    Color(0x55A06BFF),        // ~33%
    Color(0x26B9A8FF),        // ~15%
)
private val DarkDecor = Decor(
    Color(0xFF0E1124),
    Color(0x443D6BFF),        // ~26%
    Color(0x447A3CF0),
    Color(0x1F8E7BFF),        // ~12%
)

private fun DrawScope.drawBrandBackground(decor: Decor) {
    // The opaque base must be drawn first; the glows and bands are translucent and only blend over
    // it.
    drawRect(decor.base)
    val w = size.width
    val h = size.height
    // Both glows share a radius of 55% of the longer side, e.g. 1000x600 gives 550, so each
    // reaches past the middle of the screen.
    val radius = maxOf(w, h) * 0.55f
    // Blob violeta: cola no canto superior-direito.
    drawRect(
        brush = Brush.radialGradient(listOf(decor.glowViolet, Color.Transparent), center = Offset(w, 0f), radius = radius),
    )
    // Blob azul: cola no canto inferior-esquerdo.
    drawRect(
        brush = Brush.radialGradient(listOf(decor.glowBlue, Color.Transparent), center = Offset(0f, h), radius = radius),
    )
    // Faixa em curva no canto superior-direito.
    val band = Path().apply {
        // The band runs from 55% of the top edge to 30% down the right edge, then closes along the
        // right edge and top edge.
        moveTo(w * 0.55f, 0f)
        cubicTo(w * 0.7f, h * 0.18f, w * 0.85f, h * 0.1f, w, h * 0.3f)
        lineTo(w, 0f); close()
    }
    drawPath(
        band,
        // Faixa que desvanece do canto superior-direito para transparente.
        brush = Brush.linearGradient(listOf(decor.band, Color.Transparent), start = Offset(w, 0f), end = Offset(w * 0.55f, h * 0.3f)),
    )
    val band2 = Path().apply {
        // The lower band runs from 72% down the left edge to 48% along the bottom, then closes
        // along the bottom and left edge.
        moveTo(0f, h * 0.72f)
        cubicTo(w * 0.2f, h * 0.80f, w * 0.35f, h * 0.92f, w * 0.48f, h)
        lineTo(0f, h); close()
    }
    drawPath(
        band2,
        // Mesma lógica da banda superior, espelhada: parte do canto base-esq. desvanecendo para cima-direita.
        brush = Brush.linearGradient(listOf(decor.band, Color.Transparent), start = Offset(0f, h), end = Offset(w * 0.48f, h * 0.72f)),
    )
}
