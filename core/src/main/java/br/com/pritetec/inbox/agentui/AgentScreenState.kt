package br.com.pritetec.inbox.agentui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Estado compartilhado do agente na camada Compose. Guarda (a) o registro das
 * views voltadas ao agente — chave → [AgentFieldEntry] — e (b) o destaque
 * temporario dessas views.
 */
class AgentScreenState {

    /**
     * Insertion order sets the order of fields(); re-registering an existing key replaces the
     * entry but keeps its original position.
     */
    private val entries = LinkedHashMap<String, AgentFieldEntry>()

    /** Chave atualmente destacada (ou `null`). Alimentado por [reveal]. */
    var highlighted by mutableStateOf<String?>(null)
        private set

    /** Pedido pendente de sub-aba interna de um formulario, consumido por [takeSubTab]. */
    val subTab = MutableStateFlow<SubTabRequest?>(null)

    /** Registra a view sob a sua chave. */
    internal fun register(e: AgentFieldEntry) {
        entries[e.key] = e
    }

    /** Desregistra a view (so se o registrado for este). */
    internal fun unregister(e: AgentFieldEntry) {
        // Identity check: a disposed entry must not remove a newer view registered later under the
        // same key.
        if (entries[e.key] === e) entries.remove(e.key)
    }

    /** Todas as views registradas. */
    fun fields(): List<AgentFieldEntry> = entries.values.toList()

    /** A view registrada sob a chave, ou `null`. */
    fun field(key: String): AgentFieldEntry? = entries[key]

    /** Pega (e consome) o pedido pendente de sub-aba se for desta entidade/id. */
    fun takeSubTab(form: String, id: Long): String? {
        val r = subTab.value ?: return null
        // A request for another form or id stays pending for its own screen.
        if (r.form != form || r.id != id) return null
        subTab.value = null
        return r.sub
    }

    /**
     * Traz a view a tela e a destaca por [HIGHLIGHT_MS], usando somente o
     * [androidx.compose.foundation.relocation.BringIntoViewRequester] dela.
     * Retorna `false` se a chave nao estiver registrada.
     */
    suspend fun reveal(key: String): Boolean {
        val entry = entries[key] ?: return false
        highlighted = key
        runCatching { entry.requester.bringIntoView() }
        delay(HIGHLIGHT_MS)
        // Clear only if no later reveal took over the highlight, so an earlier call never cuts a
        // newer highlight short.
        if (highlighted == key) highlighted = null
        return true
    }

    companion object {
        const val HIGHLIGHT_MS = 4_000L
    }
}
