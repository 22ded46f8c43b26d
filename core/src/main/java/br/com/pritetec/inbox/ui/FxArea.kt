/*
 * Links a WebView to a font area and reports that area through ShortcutBridge on the Swing thread
 * when the view gets a mouse press, key press or Ctrl+scroll. Ctrl+scroll is consumed and also
 * dispatches a font size action after the activation.
 */
package br.com.pritetec.inbox.ui

import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.ShortcutBridge
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseEvent
import javafx.scene.input.ScrollEvent
import javafx.scene.web.WebView
import javax.swing.SwingUtilities

class FxArea {
    /**
     * Volatile so the JavaFX event filters read the latest value written.
     */
    @Volatile
    var area: FontArea = FontArea.Content

    fun install(webView: WebView) {
        webView.addEventFilter(MouseEvent.MOUSE_PRESSED) { activate() }
        webView.addEventFilter(KeyEvent.KEY_PRESSED) { activate() }
        webView.addEventFilter(ScrollEvent.SCROLL) { e ->
            if (e.isControlDown && e.deltaY != 0.0) {
                e.consume()
                // Captured before posting, so the Swing task uses the area that was set at scroll
                // time.
                val a = area
                // Positive deltaY (scrolling up) enlarges the font, and negative deltaY shrinks
                // it.
                val action = if (e.deltaY > 0) ShortcutAction.FontBigger else ShortcutAction.FontSmaller
                SwingUtilities.invokeLater {
                    ShortcutBridge.activate?.invoke(a)
                    ShortcutBridge.dispatch?.invoke(action)
                }
            }
        }
    }

    private fun activate() {
        val a = area
        SwingUtilities.invokeLater { ShortcutBridge.activate?.invoke(a) }
    }
}
