/*
 * Turns JavaFX key presses in a WebView into KeyChords. When ShortcutBridge maps a chord to an
 * action, the event is consumed and the action is dispatched on the Swing thread.
 */
package br.com.pritetec.inbox.ui

import br.com.pritetec.inbox.shortcuts.KEY_NAMES
import br.com.pritetec.inbox.shortcuts.KeyChord
import br.com.pritetec.inbox.shortcuts.ShortcutBridge
import javafx.scene.input.KeyEvent
import javafx.scene.web.WebView
import javax.swing.SwingUtilities

object FxShortcuts {

    fun chord(e: KeyEvent): KeyChord? {
        val name = e.code.name
        // Keys outside KEY_NAMES never form a chord, so those presses pass through to the WebView.
        if (name !in KEY_NAMES) return null
        return KeyChord(
            key = name,
            ctrl = e.isControlDown,
            shift = e.isShiftDown,
            alt = e.isAltDown,
        )
    }

    fun forward(e: KeyEvent): Boolean {
        val chord = chord(e) ?: return false
        val action = ShortcutBridge.actionFor(chord) ?: return false
        e.consume()
        SwingUtilities.invokeLater { ShortcutBridge.dispatch?.invoke(action) }
        return true
    }

    fun install(webView: WebView) {
        webView.addEventFilter(KeyEvent.KEY_PRESSED) { forward(it) }
    }
}
