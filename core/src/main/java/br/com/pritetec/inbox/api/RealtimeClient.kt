package br.com.pritetec.inbox.api

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** Código de fechamento (4401) de token expirado. */
const val CLOSE_TOKEN_EXPIRED: Short = 4401

const val MAX_SILENT_PINGS = 2
const val WAKE_PONG_TIMEOUT_MS = 5_000L
private const val DEAD_CLOSE_TIMEOUT_MS = 5_000L

/**
 * Espera até reconectar o WS após um fechamento, com backoff exponencial (1s,2s,4s,…,30s).
 * Retorna a espera em milissegundos.
 */
fun reconnectDelayMs(attempt: Int): Long =
    (1000L shl attempt.coerceIn(0, 5)).coerceAtMost(30_000L)

class RealtimeClient(
    private val api: ApiClient,
    private val connector: WsConnector = KtorWsConnector(api),
    private val pingIntervalMs: Long = 30_000,
    private val delayFor: (Int) -> Long = ::reconnectDelayMs,
) {
    /**
     * With subscribers lagging more than 64 events behind, emit suspends and frame reading pauses.
     * With no subscribers, events are dropped.
     */
    private val _events = MutableSharedFlow<ServerEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<ServerEvent> = _events.asSharedFlow()

    private val _status = MutableStateFlow(RealtimeStatus.Disconnected)
    val status: StateFlow<RealtimeStatus> = _status.asStateFlow()

    private var job: Job? = null
    private var current: WsConnection? = null

    // Signals from wake(); conflated, so repeated calls collapse into one pending wakeup.
    private val wakeups = Channel<Unit>(Channel.CONFLATED)

    var connections: Int = 0
        private set

    fun start(scope: CoroutineScope) {
        // Calling start again while the loop runs does nothing.
        if (job?.isActive == true) return
        job = scope.launch { runLoop() }
    }

    /** Re-attempt the connection now, if a retry is pending. */
    fun wake() {
        wakeups.trySend(Unit)
    }

    fun stop() {
        job?.cancel()
        job = null
        _status.value = RealtimeStatus.Disconnected
    }

    suspend fun send(text: String) {
        runCatching { current?.send(text) }
    }

    suspend fun sendTyping(threadId: Long) = send(typingMessage(threadId))

    private fun wsUrl(): String {
        val base = api.session.apiBase
        val wsBase =
            when {
                base.startsWith("https://") -> "wss://" + base.removePrefix("https://")
                base.startsWith("http://") -> "ws://" + base.removePrefix("http://")
                else -> base
            }
        return "$wsBase/ws"
    }

    private suspend fun runLoop() {
        var attempt = 0
        while (currentCoroutineContext().isActive) {
            // A successful connect resets the attempt count, so backoff after a dropped session
            // starts from the shortest delay.
            val outcome = attemptOf { connectAndListen { attempt = 0 } }
            // Disconnected for any reason, including a connector failure that was never
            // a mid-stream one, so the previous session's status never leaks to the next
            // attempt.
            _status.value = RealtimeStatus.Disconnected
            val next =
                if (outcome == Next.Reconnect) attemptOf { refreshExpiredToken() } else outcome
            when (next) {
                Next.Stop -> return
                Next.Reconnect -> {}
                Next.Backoff -> {
                    // Wait at least as long as the API asks before the next attempt.
                    val wait = maxOf(delayFor(attempt), api.refreshWaitMs())
                    // wake() cuts the wait short and restarts the backoff sequence.
                    val woken = withTimeoutOrNull(wait) { wakeups.receive() }
                    attempt = if (woken != null) 0 else attempt + 1
                }
            }
        }
    }

    /**
     * Runs one connection attempt and folds its outcome in one place: a cancellation is
     * never mistaken for a failure (it re-raises once the coroutine really is stopping,
     * e.g. stop()), a session cleared underneath the attempt ends the loop, and anything
     * recoverable becomes an ordinary backoff.
     */
    private suspend fun attemptOf(block: suspend () -> Next): Next =
        try {
            block()
        } catch (e: CancellationException) {
            // Re-raises only if this loop itself is cancelled; a cancellation from inside the
            // attempt, such as a timeout, becomes a backoff.
            currentCoroutineContext().ensureActive()
            Next.Backoff
        } catch (e: SessionExpiredException) {
            Next.Stop
        } catch (e: Exception) {
            Next.Backoff
        }

    private enum class Next { Stop, Reconnect, Backoff }

    private suspend fun connectAndListen(onConnected: () -> Unit): Next = coroutineScope {
        _status.value = RealtimeStatus.Connecting
        var token = api.session.accessToken
        // One refresh attempt without a token; if that still leaves none, the loop stops.
        if (token == null) {
            api.refresh(null)
            token = api.session.accessToken
        }
        if (token == null) throw SessionExpiredException()
        val conn =
            try {
                connector.connect(wsUrl(), token)
            } catch (e: CancellationException) {
                // Cancellation skips verifyServer and propagates unchanged.
                throw e
            } catch (e: Exception) {
                // Check the server before the connect failure is passed on.
                api.verifyServer()
                throw e
            } ?: return@coroutineScope Next.Backoff // no connection came back: wait and try again
        current = conn
        connections++
        _status.value = RealtimeStatus.Connected
        onConnected()

        val liveness = Liveness()
        val pinger = launch { pingUntilSilent(conn, liveness) }
        try {
            for (text in conn.incoming) {
                liveness.heard()
                // Each event carries the count of connections made so far.
                ServerEvent.parse(text, connections)?.let { _events.emit(it) }
            }
        } finally {
            pinger.cancel()
            current = null
        }
        if (liveness.dead) {
            // The keepalive saw no answer, so close the link ourselves, bounded in time
            // and ignoring any failure while closing.
            withTimeoutOrNull(DEAD_CLOSE_TIMEOUT_MS) { runCatching { conn.close() } }
            return@coroutineScope Next.Backoff
        }
        // Close code 4401 means the token was rejected: refresh it and reconnect.
        if (conn.closeCode() == CLOSE_TOKEN_EXPIRED) Next.Reconnect else Next.Backoff
    }

    /** Pings every [pingIntervalMs], and also as soon as [wake] fires. */
    private suspend fun pingUntilSilent(conn: WsConnection, liveness: Liveness) {
        var wait = pingIntervalMs
        while (true) {
            // A wake while connected lands here rather than in the backoff wait, because only one
            // of the two receivers runs at a time. With the default 30 s interval, pings go out at
            // 30 s and 60 s, and a link that stays silent is declared dead at 90 s. After a wake,
            // the link is declared dead if no frame arrives within 5 s.
            val wokeForCheck = withTimeoutOrNull(wait) { wakeups.receive() } != null
            if (!wokeForCheck && liveness.silentPings >= MAX_SILENT_PINGS) {
                liveness.dead = true
                conn.incoming.close()
                return
            }
            // After a wake, the server gets one short window to answer before the
            // link counts as dead.
            liveness.silentPings = if (wokeForCheck) MAX_SILENT_PINGS else liveness.silentPings + 1
            wait = if (wokeForCheck) WAKE_PONG_TIMEOUT_MS else pingIntervalMs
            runCatching { conn.send(PING_MESSAGE) }
        }
    }

    /** Refreshes the access token the server rejected, then asks for a reconnect. */
    private suspend fun refreshExpiredToken(): Next {
        val token = api.session.accessToken
        api.refresh(token)
        return Next.Reconnect
    }

    private class Liveness {
        /** Keepalive windows in a row without a single frame from the server; reset by
         * anything received. */
        var silentPings = 0
        var dead = false

        fun heard() {
            silentPings = 0
        }
    }
}
