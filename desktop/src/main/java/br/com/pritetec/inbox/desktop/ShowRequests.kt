package br.com.pritetec.inbox.desktop

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object ShowRequests {

    /**
     * One buffer slot lets tryEmit succeed without suspending. Requests made while the slot is
     * full, or while there is no subscriber, are dropped.
     */
    private val flow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Pedidos para mostrar a janela. */
    val requests: SharedFlow<Unit>
        get() = flow

    /** Escuta, numa porta local gravada em [PORT_FILE], pedidos de outras instâncias. */
    fun listen(dataDir: File) {
        val server = runCatching {
            // Port 0 lets the OS choose a free port. The socket is bound to loopback only, with a
            // backlog of 4. If binding fails, there is no listener.
            ServerSocket(0, 4, InetAddress.getLoopbackAddress())
        }.getOrNull() ?: return
        // If this write fails, other instances cannot find this one.
        runCatching { File(dataDir, PORT_FILE).writeText(server.localPort.toString()) }
        Thread({
            while (true) {
                // A failed accept ends the thread for good.
                val client = runCatching { server.accept() }.getOrNull() ?: return@Thread
                runCatching {
                    client.use {
                        // A client that never sends a line is dropped after 2 s instead of
                        // blocking the loop.
                        it.soTimeout = CONNECT_TIMEOUT_MS
                        val line = it.getInputStream().bufferedReader().readLine()
                        // Only the exact trimmed line "show" counts.
                        if (line?.trim() == MESSAGE) flow.tryEmit(Unit)
                    }
                }
            }
        }, "wes-show-requests").apply { isDaemon = true }.start()
    }

    /** Pede, nesta instância, que a janela seja mostrada. */
    fun show() {
        flow.tryEmit(Unit)
    }

    /** Pede à instância já aberta que se mostre; diz se o pedido foi entregue. */
    fun askRunning(dataDir: File): Boolean = runCatching {
        // A missing file, a non-numeric port, or a refused or slow connection all give false.
        val port = File(dataDir, PORT_FILE).readText().trim().toInt()
        Socket().use {
            it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), CONNECT_TIMEOUT_MS)
            it.getOutputStream().write("$MESSAGE\n".toByteArray())
            it.getOutputStream().flush()
        }
        true
    }.getOrDefault(false)

    private const val PORT_FILE = "app.port"

    private const val MESSAGE = "show"

    private const val CONNECT_TIMEOUT_MS = 2000
}
