/*
 * Drives one-at-a-time form submissions from Compose: callers pass a suspending action to run, and
 * the UI reads busy and error. Both are snapshot state, so composables recompose as they change.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import br.com.pritetec.inbox.api.ErrorMessages
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Runs a suspending [block] in [scope] while [busy] is set, ignoring new runs
 *  until it settles. A failure is turned into [error] via
 *  [ErrorMessages.forForm]; [busy] is cleared once the block has finished,
 *  whatever the outcome. */
class FormRunner(private val scope: CoroutineScope) {
    var busy by mutableStateOf(false)
    var error: String? by mutableStateOf(null)

    fun run(block: suspend () -> Unit) {
        // A second submit during a run is dropped, not queued, because busy is checked and set
        // before the coroutine launches.
        if (busy) return
        busy = true
        // Clears the last run's message so a stale error is not shown while the new attempt is in
        // flight.
        error = null
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Rethrows if this coroutine itself was cancelled; otherwise it is reported.
                currentCoroutineContext().ensureActive()
                error = ErrorMessages.forForm(e)
            } catch (e: Exception) {
                error = ErrorMessages.forForm(e)
            } finally {
                // Runs even when cancellation is rethrown, so busy is never left stuck at true.
                busy = false
            }
        }
    }
}
