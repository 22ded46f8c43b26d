/*
 * Builds and shows a themed Swing popup menu for reader link actions, and judges whether an ARGB
 * colour is dark. show picks a palette, wraps each label and action pair in a styled item, and
 * runs each chosen action on the JavaFX thread through Platform.runLater.
 */
package br.com.pritetec.inbox.ui

import java.awt.Color
import java.awt.Font
import javafx.application.Platform
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

object ReaderMenu {
    /** Mostra o popup no PAINEL do leitor; devolve o menu ou null se não abriu. */
    fun show(panel: JComponent, items: List<Pair<String, () -> Unit>>, x: Int, y: Int, dark: Boolean): JPopupMenu? {
        // Returns null on an empty list or on a panel not on screen, so nothing is shown.
        if (items.isEmpty() || !panel.isShowing) return null
        val p = if (dark) DARK else LIGHT
        return JPopupMenu().apply {
            // Uses a heavyweight window for the popup instead of painting it inside the panel.
            isLightWeightPopupEnabled = false
            background = p.bg
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(p.border), BorderFactory.createEmptyBorder(4, 0, 4, 0))
            items.forEach { (label, run) ->
                add(item(label, p) { Platform.runLater { run() } })
            }
            show(panel, x, y)
        }
    }

    private val FONT = Font(Font.DIALOG, Font.PLAIN, 13)

    private class Palette(val bg: Color, val fg: Color, val hover: Color, val border: Color)
    private val LIGHT = Palette(Color(0xFFFFFF), Color(0x1F2330), Color(0xE8EEFC), Color(0xD5DAE3))
    private val DARK = Palette(Color(0x23262F), Color(0xE6E8EF), Color(0x343A4A), Color(0x3C4150))

    private fun item(label: String, p: Palette, onClick: () -> Unit): JMenuItem =
        JMenuItem(label).apply {
            font = FONT
            // Opaque so the palette background, and the hover colour, are actually painted.
            isOpaque = true
            background = p.bg
            foreground = p.fg
            border = BorderFactory.createEmptyBorder(6, 16, 6, 24)
            // fundo de hover enquanto o item está armado
            model.addChangeListener { background = if (model.isArmed) p.hover else p.bg }
            addActionListener { onClick() }
        }

    fun isDark(argb: Int): Boolean {
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        // Weighted brightness; alpha is masked away. Example: 0x23262F gives
        // (35*299+38*587+47*114)/1000 = 38, below 128, so dark.
        return (r * 299 + g * 587 + b * 114) / 1000 < 128
    }
}
