package br.com.pritetec.inbox.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Executa [block] e converte qualquer [Exception] no resultado de [onError].
 *
 * Um [CancellationException] só é tratado como falha comum se a coroutine
 * atual continuar ativa; se ela tiver sido cancelada, `ensureActive` relança o
 * cancelamento em vez de chamar [onError].
 */
suspend inline fun <T> catching(onError: (Exception) -> T, block: () -> T): T = try {
    block()
} catch (cancellation: CancellationException) {
    // If this coroutine was itself cancelled, ensureActive rethrows and onError is skipped; a
    // CancellationException from another job while this one stays active is reported as an
    // ordinary failure.
    currentCoroutineContext().ensureActive()
    onError(cancellation)
} catch (exception: Exception) {
    onError(exception)
}

/**
 * Cria uma coroutine cujo bloco reencaminha
 * [CancellationException][java.util.concurrent.CancellationException] para o
 * cancelamento do Job, mas captura qualquer outra exceção, tratando-a em
 * [onError].
 */
fun CoroutineScope.launchCatching(
    onError: (Exception) -> Unit,
    block: suspend CoroutineScope.() -> Unit,
): Job = launch {
    try {
        block()
    } catch (cancellation: CancellationException) {
        // Same rule as catching: cancelling this Job propagates, while a foreign
        // CancellationException reaches onError.
        currentCoroutineContext().ensureActive()
        onError(cancellation)
    } catch (exception: Exception) {
        onError(exception)
    }
}
