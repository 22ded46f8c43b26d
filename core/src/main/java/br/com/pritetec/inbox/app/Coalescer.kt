package br.com.pritetec.inbox.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Agrupa demandas, aguardando [delayMs] antes de executar a [action].
 * Não mantém nenhum Job ativo entre as execuções.
 */
class Coalescer(
    private val scope: CoroutineScope,
    private val delayMs: Long,
    private val action: suspend () -> Unit
) {
    private var job: Job? = null
    private var again: Boolean = false

    /** Solicita a execução da ação. Se já houver uma execução em andamento, agenda mais uma rodada ao fim dela. */
    fun request() {
        if (job?.isActive == true) {
            again = true
            return
        }

        job = scope.launch {
            /* Repete enquanto chegarem novas solicitações durante a espera ou a execução */
            do {
                delay(delayMs)
                // Cleared after the delay, not after action, so a request made while action runs
                // forces one more round. Requests during the delay are covered by this round.
                again = false
                action()
            } while (again)
        }
    }
}
