package br.com.pritetec.inbox.send

/** O tamanho máximo de cada arquivo (50 MB). */
const val MAX_FILE_BYTES = 50 * 1024 * 1024L

/**
 * A espera antes da próxima tentativa: começa em 1 s, dobra a cada
 * tentativa e não passa de 60 s.
 */
fun defaultRetryDelay(attempts: Long): Long =
    (1000L shl attempts.coerceIn(0, 6).toInt()).coerceAtMost(60_000L)

/** O limite total de um e-mail no serviço de envio (25 MB). */
const val MAX_MESSAGE_BYTES_WESMAILER = 25 * 1024 * 1024L

/** O tamanho em B, KB ou MB, este com uma casa decimal. */
fun formatBytes(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> {
        // Truncates to tenths: 1,572,863 bytes gives 14 tenths, shown as "1,4 MB".
        val tenths = bytes * 10 / (1024 * 1024)
        "${tenths / 10},${tenths % 10} MB"
    }
    // Also truncated: 2,047 bytes shows as "1 KB".
    bytes >= 1024 -> "${bytes / 1024} KB"
    else -> "$bytes B"
}
