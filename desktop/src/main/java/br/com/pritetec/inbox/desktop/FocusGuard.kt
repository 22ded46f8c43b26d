package br.com.pritetec.inbox.desktop

import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.KeyEvent
import java.util.Collections
import java.util.WeakHashMap
import javax.swing.SwingUtilities

/**
 * Mantém o foco do teclado no Compose da janela: devolve o foco quando ele
 * fica com um componente perdido e reenvia a tecla que chegou a ele.
 */
internal class FocusGuard(private val window: Window) {

    /**
     * This is the current manager when the guard is created, and it is shared by all three
     * handlers.
     */
    private val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()

    /** Último componente do Compose que teve o foco. */
    private var compose: Component? = null

    /** Cópias já reenviadas, para que não sejam reenviadas de novo ao voltarem pelo dispatcher. */
    private val resent = Collections.newSetFromMap(WeakHashMap<KeyEvent, Boolean>())

    /** Devolve o foco ao último componente do Compose, se ele ainda estiver visível. */
    private fun restore(): Boolean =
        compose?.takeIf(Component::isShowing)?.requestFocusInWindow() == true

    /**
     * Focus on Compose is remembered. Focus in the webview or outside this window is left alone.
     * Null or stray focus is sent back to Compose.
     */
    fun ownerChanged(now: Component?) {
        if (now != null && isCompose(window, now)) {
            compose = now
            return
        }
        if (now != null && (now.inWebView() || !inWindow(window, now))) return
        // Decide só depois que a troca de foco em andamento termina.
        SwingUtilities.invokeLater {
            val owner = kfm.focusOwner
            // This re-checks the current owner, since the value passed in may already be outdated.
            if (window.isActive && (owner == null || stray(window, owner))) restore()
        }
    }

    /** Um clique no Compose traz o foco de volta para ele quando está na webview ou perdido. */
    fun pressed(target: Component) {
        if (!isCompose(window, target)) return
        // With no focus owner at all, the clicked Compose component takes focus.
        val owner = kfm.focusOwner ?: run {
            target.requestFocusInWindow()
            return
        }
        if (owner != target && (owner.inWebView() || stray(window, owner))) {
            target.requestFocusInWindow()
        }
    }

    /** Reenvia ao Compose a tecla que chegou a um componente perdido. */
    fun key(e: KeyEvent): Boolean {
        val owner = e.component ?: return false
        // Copies posted by this method are skipped, so they are not resent in a loop.
        if (!resent.contains(e) && stray(window, owner)) {
            val target = compose?.takeIf(Component::isShowing) ?: return false
            DeleteKeyTrace.note(e, "reenviada de " + owner.javaClass.name)
            restore()
            // Only the source changes. The id, time, modifiers, key code, char and location are
            // kept.
            val copy = KeyEvent(target, e.id, e.`when`, e.modifiersEx, e.keyCode, e.keyChar, e.keyLocation)
            resent.add(copy)
            Toolkit.getDefaultToolkit().systemEventQueue.postEvent(copy)
            // True consumes the original, so the stray component never handles it.
            return true
        }
        return false
    }
}
