package br.com.pritetec.inbox.app

import br.com.pritetec.inbox.api.EventBatch
import br.com.pritetec.inbox.api.KeyValueStore
import br.com.pritetec.inbox.api.RealtimeEvent
import br.com.pritetec.inbox.api.ServerEvent
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Guarda o id do último evento confirmado e sincroniza, sob um mesmo
 * lock, os eventos ao vivo e os do catch-up de cada conexão.
 */
class EventSync(
    private val kv: KeyValueStore,
    private val fetch: suspend (after: Long) -> EventBatch,
) {
    /** Quem aplica os eventos sincronizados. */
    interface Target {
        suspend fun apply(event: RealtimeEvent, live: Boolean)

        /** Descarta o estado local para ser reconstruído do zero. */
        suspend fun reset()
    }

    private val lock = Mutex()
    // Conexão do último catch-up concluído (-1 = nenhuma).
    private var syncedConnection = -1
    // Maior id ao vivo recebido fora da conexão sincronizada; só entra na
    // marca ao fim do próximo catch-up.
    private var unconfirmed = 0L

    /** Marca salva do último evento (null = desconhecida). */
    val lastId: Long?
        get() = kv.get(KEY)?.toLongOrNull()

    /**
     * Aplica um evento ao vivo; a marca só avança se ele veio da conexão
     * já sincronizada, senão o id fica pendente até o próximo catch-up.
     */
    suspend fun live(e: ServerEvent, target: Target): Unit = lock.withLock {
        target.apply(e.event, true)
        e.id?.let {
            // Ids from a connection not yet caught up only raise the pending maximum and reach the
            // mark when catchUp ends.
            if (e.connection == syncedConnection) advance(it) else unconfirmed = maxOf(unconfirmed, it)
        }
    }

    /**
     * Catch-up de uma (re)conexão: pede, em páginas, tudo além da marca,
     * dentro do lock — nada do ao vivo entra no meio.
     */
    suspend fun catchUp(connection: Int, target: Target) = lock.withLock {
        var cursor = lastId
        val reset = cursor == null // sem marca: parte do zero
        if (reset) target.reset()
        while (true) {
            // Only the first page can have a null cursor, which fetches from 0.
            val batch = fetch(cursor ?: 0L)
            if (batch.reset) {
                // Resposta de reset: descarta o estado local (se ainda não
                // descartado) e grava a marca devolvida.
                if (!reset) target.reset()
                // Written as returned, even below the current mark; pending live ids are dropped.
                kv.put(KEY, batch.lastId.toString())
                unconfirmed = 0
                break
            }
            for (event in batch.events) target.apply(event.event, false)
            cursor = batch.lastId
            // A marca só avança (o ao vivo pode ter trazido mais).
            advance(batch.lastId)
            if (!batch.more) break
        }
        // Ids ao vivo pendentes entram na marca ao fim da sincronia.
        advance(unconfirmed)
        unconfirmed = 0
        // Set last, so this connection's live ids advance the mark only after its catch-up.
        syncedConnection = connection
    }

    /** Esquece a marca e a conexão sincronizada. */
    fun forget() {
        // The next catchUp then finds no mark and calls target.reset().
        kv.remove(KEY)
        unconfirmed = 0
        syncedConnection = -1
    }

    private fun advance(id: Long) {
        // Writes when no mark is stored or the id is greater: with 10 stored, id 7 keeps 10 and id
        // 12 writes 12.
        if (lastId?.let { id > it } != false) kv.put(KEY, id.toString())
    }

    companion object {
        const val KEY = "last_event_id"
    }
}
