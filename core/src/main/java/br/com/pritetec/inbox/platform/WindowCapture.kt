package br.com.pritetec.inbox.platform

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** Screenshot da maior janela do próprio app (via Robot). Null se nenhuma estiver visível. */
object WindowCapture {
    /** PNG da maior janela visível e não minimizada, reduzido a no máximo [maxWidth] px de largura. */
    fun png(maxWidth: Int): ByteArray? {
        // Only Frames count, so dialogs are never captured; the largest area wins.
        val win = java.awt.Window.getWindows()
            .filterIsInstance<java.awt.Frame>()
            .filter { it.isShowing && (it.extendedState and java.awt.Frame.ICONIFIED) == 0 }
            .maxByOrNull { it.width * it.height } ?: return null
        // Robot reads screen pixels inside the bounds, so anything overlapping the window appears
        // too.
        val raw = java.awt.Robot(win.graphicsConfiguration.device).createScreenCapture(win.bounds)
        val scaled = if (raw.width > maxWidth) {
            // Long math avoids overflow. Example: 3000x2000 at maxWidth 1500 gives height 1000.
            val h = (raw.height.toLong() * maxWidth / raw.width).toInt().coerceAtLeast(1)
            // TYPE_INT_RGB drops any alpha.
            val img = BufferedImage(maxWidth, h, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.drawImage(raw, 0, 0, maxWidth, h, null)
            g.dispose()
            img
        } else raw
        return ByteArrayOutputStream().use { out ->
            ImageIO.write(scaled, "png", out)
            out.toByteArray()
        }
    }
}
