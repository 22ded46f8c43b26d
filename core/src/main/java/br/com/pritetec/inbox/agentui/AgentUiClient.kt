package br.com.pritetec.inbox.agentui

import br.com.pritetec.inbox.api.AgentUiCommand
import br.com.pritetec.inbox.api.AgentUiResult
import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.agentUiClaim
import br.com.pritetec.inbox.api.agentUiPending
import br.com.pritetec.inbox.api.agentUiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

/**
 * Puxa os comandos de UI que o agente enfileirou e executa cada id no máximo uma vez.
 */
class AgentUiClient(
    private val api: ApiClient,
    private val scope: CoroutineScope,
    private val notify: (String) -> Unit,
) {
    private val lock = Mutex()
    private val seen = LinkedHashSet<String>()
    var handler: AgentUiHandler? = null
        private set

    /** Registra o handler e drena os comandos pendentes. */
    fun attach(h: AgentUiHandler) {
        handler = h
        scope.launch { runCatching { runPending() } }
    }

    fun detach(h: AgentUiHandler) {
        if (handler === h) handler = null
    }

    /** Executa um comando avulso, se há handler registrado. */
    fun onCommand(commandId: String) {
        if (handler == null) return
        scope.launch { runOne(commandId) }
    }

    /** Drena a fila; com mais de um comando executado, avisa numa notificação única. */
    suspend fun runPending() {
        if (handler == null) return
        val pending = api.agentUiPending()
        // Counts only commands whose result is ok.
        val done = pending.count { runOne(it.commandId) }
        val quem = pending.firstOrNull()?.agent?.name ?: "O agente"
        if (done > 1) {
            notify("$quem deixou $done coisas abertas para você.")
        }
    }

    /**
     * Runs commands one at a time, even when onCommand and runPending overlap.
     */
    private suspend fun runOne(id: String): Boolean = lock.withLock {
        // The id is marked seen before the claim, so one whose claim returns null is never
        // retried; a claim that fails unmarks it so a later drain can try again.
        if (!seen.add(id)) return false
        // LinkedHashSet keeps insertion order, so this drops the oldest id; after 200 newer ids,
        // an old one can run again.
        if (seen.size > MAX_SEEN) seen.remove(seen.first())
        val command = runCatching { api.agentUiClaim(id) }.getOrElse {
            seen.remove(id)
            return false
        } ?: return false
        val result = execute(command)
        runCatching { api.agentUiResult(id, result) } // falha ao reportar o resultado é ignorada
        return result.ok
    }

    private suspend fun execute(cmd: AgentUiCommand): AgentUiResult {
        // The handler may have been detached since the earlier check.
        val h = handler ?: return AgentUiResult(false, null, "O app está aberto, mas sem a janela principal.")
        return try {
            AgentUiResult(true, h.handle(cmd))
        } catch (e: CancellationException) {
            throw e
        } catch (e: AgentUiError) {
            AgentUiResult(false, null, e.message)
        } catch (e: Exception) {
            AgentUiResult(false, null, "Falha no app: ${e.message ?: e::class.simpleName}")
        }
    }

    private companion object {
        const val MAX_SEEN = 200
    }
}
