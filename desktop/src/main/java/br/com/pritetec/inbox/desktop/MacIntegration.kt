/*
 * On macOS only, registers two app-level hooks once per process. Reopening the app posts a show
 * request through ShowRequests. A system quit request is cancelled and handed to onQuit. Errors
 * raised by Desktop are caught and printed to stderr.
 */
package br.com.pritetec.inbox.desktop

import java.awt.Desktop
import java.awt.EventQueue
import java.awt.desktop.AppReopenedListener
import java.util.concurrent.atomic.AtomicBoolean

private val installed = AtomicBoolean(false)

fun macIntegration(onQuit: () -> Unit) {
    val os = System.getProperty("os.name").orEmpty().lowercase()
    if (!os.startsWith("mac")) return
    // Instala só uma vez.
    if (!installed.compareAndSet(false, true)) return
    runCatching {
        val desktop = Desktop.getDesktop()
        if (desktop.isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
            desktop.addAppEventListener(AppReopenedListener { ShowRequests.show() })
        }
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            // O pedido de encerrar do sistema é cancelado e repassado a onQuit.
            desktop.setQuitHandler { _, response ->
                response.cancelQuit()
                // onQuit runs later on the AWT event queue, after the handler returns.
                EventQueue.invokeLater(onQuit)
            }
        }
    }.onFailure {
        System.err.println("WeS Inbox: integração com o macOS indisponível ($it)")
    }
}
