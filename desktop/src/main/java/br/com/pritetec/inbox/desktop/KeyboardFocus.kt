package br.com.pritetec.inbox.desktop

import java.awt.AWTEvent
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

/**
 * Mantém o teclado no Compose da [window]: acompanha a troca de foco, os
 * cliques e as teclas que chegam a componentes perdidos.
 */
fun keepKeyboardInWindow(window: Window) {
    val guard = FocusGuard(window)
    val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    // The new value is null when focus leaves every component, and it is passed on as null.
    kfm.addPropertyChangeListener("focusOwner") { e -> guard.ownerChanged(e.newValue as? Component) }
    // This toolkit-level listener sees presses on every component. Only MOUSE_PRESSED is acted on.
    Toolkit.getDefaultToolkit().addAWTEventListener(
        { e -> if (e.id == MouseEvent.MOUSE_PRESSED) (e.source as? Component)?.let(guard::pressed) },
        AWTEvent.MOUSE_EVENT_MASK,
    )
    // If key returns true, the event is consumed before normal dispatch.
    kfm.addKeyEventDispatcher(guard::key)
}

/** Componente desta janela que está dentro de um SkiaLayer (o Compose). */
internal fun isCompose(window: Window, c: Component): Boolean =
    inWindow(window, c) && generateSequence(c) { it.parent }.any { it.javaClass.name.startsWith("org.jetbrains.skiko.SkiaLayer") }

/** Componente desta janela que não é nem o Compose nem a webview. */
internal fun stray(window: Window, c: Component): Boolean = inWindow(window, c) && !c.inWebView() && !isCompose(window, c)

/**
 * A component that is not showing counts as outside the window, so it is neither Compose nor
 * stray.
 */
internal fun inWindow(window: Window, c: Component): Boolean =
    c.isShowing && (c == window || SwingUtilities.getWindowAncestor(c) == window)

/** Componente dentro de um JFXPanel (a webview). */
internal fun Component.inWebView(): Boolean =
    generateSequence(this) { it.parent }.any { it.javaClass.name == "javafx.embed.swing.JFXPanel" }
