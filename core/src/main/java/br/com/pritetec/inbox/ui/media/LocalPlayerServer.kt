package br.com.pritetec.inbox.ui.media

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Servidor HTTP em loopback que serve as páginas do player web local. Páginas ficam num
 * mapa de publicação por token: nada de HTML bruto em URL.
 */
internal object LocalPlayerServer {
    private val pages = ConcurrentHashMap<String, String>()

    private val server by lazy {
        // Port 0 picks a free port, and the server binds to loopback only. It starts on the first
        // read of base.
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/p/") { ex -> page(ex) }
            start()
        }
    }

    /** URL-base do servidor. */
    val base: String get() = "http://127.0.0.1:${server.address.port}/"

    /** Publica uma página HTML; devolve (token, url). O token é a chave de [release]. */
    fun publishPage(html: String): Pair<String, String> {
        val token = UUID.randomUUID().toString()
        pages[token] = html
        return token to "${base}p/$token"
    }

    /** Libera a página publicada (token vindo de [publishPage]). */
    fun release(token: String) { pages.remove(token) }

    private fun page(ex: HttpExchange) {
        ex.use {
            // The token is the last path segment. Unknown or released tokens get 404 with no body.
            val token = ex.requestURI.path.substringAfterLast('/')
            val html = pages[token]
            if (html == null) ex.sendResponseHeaders(404, -1)
            else {
                val bytes = html.toByteArray(Charsets.UTF_8)
                ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                ex.responseHeaders.add("Cache-Control", "no-store")
                // The length is the UTF-8 byte count, not the character count.
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        }
    }
}
