package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.ThreadSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Faz fetch antecipado dos corpos das threads, um por vez. Enfileira os
 * [DetailPrefetcher.FIRST_OF_VIEW] primeiros da lista visivel mais os nao-lidos recentes,
 * e so busca os que ainda precisam de fetch.
 */
internal class DetailPrefetcher(
    private val details: ThreadDetails,
    private val policy: PrefetchPolicy,
    private val unreadRecent: () -> List<ThreadSummary>,
) {
    private val queue = MutableStateFlow<List<Long>>(emptyList())
    /**
     * Conflated, so many enqueues collapse into one wake; no signal is lost because the loop
     * rereads the queue after waking.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var job: Job? = null
    val pending: List<Long> get() = queue.value

    fun start(scope: CoroutineScope) {
        if (job?.isActive == true) return
        job = scope.launch { run() }
    }

    fun stop() {
        job?.cancel()
        job = null
        queue.value = emptyList()
    }

    /** Apos cada pagina da lista: enfileira o nao-lido recente e o inicio da lista visivel. */
    fun afterList(items: List<ThreadSummary>) {
        val fresh = (items + unreadRecent())
            .filter { it.unreadCount > 0 }
            .take(50)
        if (!policy.allowed()) return
        // distinct keeps the first occurrence, so the visible list keeps its order ahead of the
        // unread ones.
        val ids = (items.take(FIRST_OF_VIEW) + fresh).map { it.id }.distinct()
        // So os que ainda precisam de fetch, limitados por lista.
        enqueue(ids.filter(details::needsFetch).take(policy.maxPerList), false)
    }

    /** changed(id, fetchNew): enfileira a thread com prioridade se havia corpo dela ou se
     * [fetchNew]; a thread aberta nunca e enfileirada. */
    fun changed(id: Long, fetchNew: Boolean) {
        if (!details.changed(id) && !fetchNew) return
        if (id == details.openId.value) return
        enqueue(listOf(id), true)
    }

    private fun enqueue(ids: List<Long>, urgent: Boolean) {
        if (ids.isEmpty() || !policy.allowed()) return
        // Urgentes vao para a frente da fila; os demais entram no fim, sem duplicatas.
        queue.update { q ->
            if (urgent) ids + (q - ids.toSet())
            else q + ids.filter { it !in q }
        }
        wake.trySend(Unit)
    }

    private suspend fun run() {
        while (currentCoroutineContext().isActive) {
            val id = queue.value.firstOrNull()
            if (id == null) { wake.receive(); continue }
            // Removed before fetching, so a changed() call during the fetch can queue the same id
            // again.
            queue.update { it - id }
            // Reconfere o estado: a thread pode ter sido buscada desde que entrou na fila.
            if (!policy.allowed() || !details.needsFetch(id)) continue
            // Um fetch por vez: espera nao haver nenhum em andamento; falha e silenciosa.
            details.fetching.first { it.isEmpty() }
            try {
                details.request(id).await()
            } catch (e: CancellationException) {
                // A CancellationException can also come from the request itself being cancelled;
                // this rethrows only when this loop is cancelled, otherwise it counts as a failed
                // fetch and the loop goes on.
                currentCoroutineContext().ensureActive()   // cancelamento de verdade propaga
            } catch (e: Exception) {
                // falha do fetch e ignorada
            }
            // The pause also follows failed fetches.
            delay(policy.pauseMs)
        }
    }

    companion object {
        /** Quantas threads do inicio da lista visivel entram na fila. */
        const val FIRST_OF_VIEW = 50
    }
}
