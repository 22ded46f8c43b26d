package br.com.pritetec.inbox.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.skiaCanvas
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import org.jetbrains.skia.Font
import org.jetbrains.skia.Paint

/** Fração do lado do ícone ocupada pelo diâmetro do selo. */
private const val BADGE_FRACTION = 0.6f

/** Acima disto o selo mostra "99+". */
private const val MAX_SHOWN = 99

/**
 * Ícone da bandeja: o ícone do app com um selo vermelho no canto superior direito quando há
 * mensagens não lidas ([unread] > 0), com a contagem dentro. Sem não lidas, só o ícone.
 */
class TrayBadgePainter(
    private val icon: ImageBitmap,
    private val unread: Int,
) : Painter() {

    override val intrinsicSize: Size = Size(icon.width.toFloat(), icon.height.toFloat())

    override fun DrawScope.onDraw() {
        drawImage(icon, dstOffset = IntOffset.Zero, dstSize = IntSize(size.width.toInt(), size.height.toInt()))
        if (unread <= 0) return
        val diameter = size.minDimension * BADGE_FRACTION
        val radius = diameter / 2
        val center = Offset(size.width - radius, radius)
        drawCircle(Color(0xFFD32F2F), radius, center)
        val text = if (unread > MAX_SHOWN) "$MAX_SHOWN+" else unread.toString()
        // O texto encolhe com o número de dígitos para caber no círculo.
        val font = Font().apply { size = diameter * if (text.length == 1) 0.75f else 0.5f }
        val paint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
        drawIntoCanvas { canvas ->
            val width = font.measureTextWidth(text, paint)
            val metrics = font.metrics
            // Centro vertical da caixa do texto (ascent é negativo).
            val baseline = center.y - (metrics.ascent + metrics.descent) / 2
            canvas.skiaCanvas.drawString(text, center.x - width / 2, baseline, font, paint)
        }
    }
}
