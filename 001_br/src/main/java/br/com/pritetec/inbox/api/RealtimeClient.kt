package br.com.pritetec.inbox.api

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
