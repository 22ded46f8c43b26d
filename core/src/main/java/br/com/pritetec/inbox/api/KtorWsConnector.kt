package br.com.pritetec.inbox.api

import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.bearerAuth
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Implementação do conector WebSocket sobre o HttpClient do [ApiClient].
 *
 * O token entra no handshake como Bearer. As mensagens de texto são repassadas por um
 * [Channel]; os demais frames são ignorados.
 */
class KtorWsConnector(private val api: ApiClient) : WsConnector {

    override suspend fun connect(url: String, token: String): WsConnection {
        val session = api.http.webSocketSession(url) {
            bearerAuth(token)
        }
        val channel = Channel<String>(Channel.UNLIMITED)
        // Drena frames de texto em segundo plano até a sessão fechar; o canal é fechado ao final.
        session.launch {
            try {
                for (frame in session.incoming) {
                    // trySend never suspends; with unlimited capacity it fails only after the
                    // channel is closed, and that result is ignored.
                    if (frame is Frame.Text) channel.trySend(frame.readText())
                }
            } finally {
                // Closing in finally ends consumers' loops over incoming even when reading fails
                // or the session scope is cancelled.
                channel.close()
            }
        }
        return object : WsConnection {
            override val incoming: Channel<String> = channel
            override suspend fun send(text: String) = session.send(Frame.Text(text))
            /**
             * Any failure while awaiting the close reason yields null, the same as having no
             * reason.
             */
            override suspend fun closeCode(): Short? =
                runCatching { session.closeReason.await()?.code }.getOrNull()
            override suspend fun close() =
                session.close(CloseReason(CloseReason.Codes.NORMAL, "fim"))
        }
    }
}
