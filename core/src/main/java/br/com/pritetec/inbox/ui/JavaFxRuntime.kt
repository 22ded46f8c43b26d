/*
 * Starts the JavaFX platform once, lazily, and caches whether it worked. A system property can
 * disable it, and any failure is logged and reported as false.
 */
package br.com.pritetec.inbox.ui

import javafx.application.Platform

object JavaFxRuntime {

    @Volatile private var started: Boolean? = null

    val available: Boolean
        get() {
            started?.let { return it }
            // The second check inside the lock stops two threads from both starting the platform.
            synchronized(this) {
                started?.let { return it }
                val ok = start()
                started = ok
                return ok
            }
        }

    private fun start(): Boolean {
        return try {
            if (System.getProperty("wes.inbox.webview") == "off") return false
            if (System.getProperty("prism.order") == null) System.setProperty("prism.order", "sw")
            try {
                Platform.startup { }
            } catch (e: IllegalStateException) {
                // Já iniciada — ok
            }
            // Keeps the platform running after its last window closes.
            Platform.setImplicitExit(false)
            true
        } catch (e: Throwable) {
            System.err.println("WeS Inbox: WebView indisponível, usando o leitor simples (${e.message})")
            false
        }
    }
}
