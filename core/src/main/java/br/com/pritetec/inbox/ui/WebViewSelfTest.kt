/*
 * Runs a self-test of the mail viewer: a loopback server counts accepted connections, and a
 * hostile HTML mail is rendered twice through MailDocuments.build and SecureMailWebView, first
 * with images blocked and then with them allowed. The caller thread hands work to the FX thread
 * with Platform.runLater and waits on CompletableFuture results with timeouts. It then compares
 * the connection counts, the reported height, the JavaScript flag and the rendered text, and
 * returns the diagnostic lines joined by newlines.
 */
package br.com.pritetec.inbox.ui

import br.com.pritetec.inbox.html.MailDocuments
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javafx.application.Platform
import javafx.concurrent.Worker
import javafx.scene.Scene
import kotlin.concurrent.thread

/**
 * Autoteste do leitor de correio: sobe um servidor de loopback que conta as conexões,
 * carrega um HTML hostil (base/meta refresh/link/style/img/iframe/object/embed/script/
 * fundos) com imagens remotas bloqueadas e depois liberadas, e confere conexões,
 * altura, JavaScript e texto renderizado.
 */
object WebViewSelfTest {
    /** @return diagnóstico em linhas; a primeira é "OK" ou "FALHOU". */
    fun run(): String {
        val lines = mutableListOf<String>()
        // The verdict is inserted at index 0, so it comes before the diagnostics that were
        // appended earlier.
        fun result(ok: Boolean): String = (if (ok) "OK" else "FALHOU").also { lines.add(0, it) }

        if (!JavaFxRuntime.available) {
            lines.add("JavaFX indisponível")
            result(false)
            return lines.joinToString("\n")
        }
        lines.add("javafx=${System.getProperty("javafx.runtime.version")} prism.order=${System.getProperty("prism.order")}")

        // Port 0 picks any free port, and the socket is bound only to the loopback address.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val connections = AtomicInteger()
        thread(isDaemon = true) {
            // Each connection is closed as soon as it is counted. runCatching absorbs the
            // exception accept throws once the server is closed, so the loop then ends.
            while (!server.isClosed) runCatching { server.accept().use { connections.incrementAndGet() } }
        }
        val base = "http://127.0.0.1:${server.localPort}"
        // Email hostil geral (base/meta refresh/link/style/img/iframe/object/embed/script/fundos).
        val hostileEmail = """<html><head><base href="$base/"><meta http-equiv="refresh" content="0;url=$base/r"><link rel="stylesheet" href="$base/c.css">
            <style>p{background:url($base/s.png)}</style></head><body background="$base/bg.png"><p>Teste do leitor</p>
            <img src="$base/pixel.gif"><img data-wes-remote-src="$base/logo.png"><iframe src="$base/f"></iframe><object data="$base/o"></object>
            <embed src="$base/e"><script>new Image().src='$base/js'</script><a href="$base/link">link</a></body></html>"""

        class Loaded(val height: Int, val js: Boolean, val text: Boolean)
        fun load(html: String): Loaded {
            val loaded = CompletableFuture<SecureMailWebView>()
            var height = 0
            Platform.runLater {
                val marker = SecureMailWebView(onLink = {}, onHeight = { height = it })
                Scene(marker.webView, 600.0, 400.0)   // Scene sem Stage
                // The isDone guard means only the first SUCCEEDED state completes the future.
                marker.webView.engine.loadWorker.stateProperty().addListener { _, _, s ->
                    if (s == Worker.State.SUCCEEDED && !loaded.isDone) loaded.complete(marker)
                }
                marker.load(html)
            }
            /**
             * Throws TimeoutException after 30 seconds; the catch below turns that into FALHOU.
             */
            val marker = loaded.get(30, TimeUnit.SECONDS)
            Thread.sleep(500)   // margem para a altura ser reportada
            val r = CompletableFuture<Loaded>()
            Platform.runLater {
                val doc = marker.webView.engine.document
                // The height is written by onHeight and read here, both on the FX thread.
                val text = doc?.documentElement?.textContent.orEmpty().contains("Teste do leitor")
                r.complete(Loaded(height, marker.javaScriptEnabled, text))
            }
            return r.get(10, TimeUnit.SECONDS)
        }

        try {
            val blocked = load(MailDocuments.build(hostileEmail, null, imagesAllowed = false).html)
            Thread.sleep(1500)   // as conexões chegam de forma assíncrona
            // The counter is cumulative, so the blocked count is read before the second load.
            val blockedConnections = connections.get()
            lines.add("bloqueado: conexões=$blockedConnections altura=${blocked.height} js=${blocked.js} texto=${blocked.text}")
            val allowed = load(MailDocuments.build(hostileEmail, null, imagesAllowed = true).html)
            Thread.sleep(1500)
            // Example: 0 connections while blocked and 2 in total gives extra = 2, which passes
            // the check extra >= 1.
            val extra = connections.get() - blockedConnections
            lines.add("imagens liberadas: conexões=$extra js=${allowed.js}")

            // Passing requires no connection while blocked, a positive height, JavaScript off in
            // both loads, the marker text present, and at least one new connection once images are
            // allowed.
            val ok = blockedConnections == 0 && blocked.height > 0 && !blocked.js && blocked.text && extra >= 1 && !allowed.js
            result(ok)
        } catch (e: Exception) {
            lines.add("erro: $e")
            result(false)
        } finally {
            // Closing the server makes accept throw, which ends the daemon loop.
            server.close()
        }
        return lines.joinToString("\n")
    }
}
