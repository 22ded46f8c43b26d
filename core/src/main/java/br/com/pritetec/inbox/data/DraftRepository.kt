package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.DraftPut
import br.com.pritetec.inbox.api.apiJson
import br.com.pritetec.inbox.db.LocalDatabase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Cache local de rascunhos (SQLDelight) **espelhando a API**: o servidor é
 * a verdade, o banco local é só cache.
 */
class DraftRepository(
    private val db: LocalDatabase,
    private val api: ApiClient,
    private val scope: CoroutineScope,
    private val debounceMs: Long = 2_000,
) {
    private val q get() = db.localCacheQueries

    data class LocalDraft(
        val clientUuid: String,
        val accountId: Long?,
        val threadId: Long?,
        val payload: DraftPayload,
    )

    private val pending = mutableMapOf<String, Job>()
    private val deleted = DeletedDrafts(DbKeyValueStore(db))

    /**
     * Guarda o conteúdo na hora e agenda o envio ao servidor após a janela
     * de debounce.
     */
    fun save(
        clientUuid: String,
        accountId: Long?,
        threadId: Long?,
        payload: DraftPayload,
    ) {
        // Editou de novo: deixa de contar como excluído.
        deleted.forget(clientUuid)
        val updatedAt = nowMs()
        q.draftPut(
            clientUuid,
            accountId,
            threadId,
            apiJson.encodeToString(payload),
            updatedAt,
            synced = 0,
        )
        /**
         * Restarts the debounce window. Only the last save within debounceMs reaches push.
         */
        pending.remove(clientUuid)?.cancel()
        pending[clientUuid] =
            scope.launch {
                delay(debounceMs)
                push(clientUuid)
            }
    }

    /** Rascunho de uma conversa (1 por thread), pra restaurar na tela. */
    fun forThread(threadId: Long): LocalDraft? =
        q.draftByThread(threadId).executeAsOneOrNull()?.let {
            LocalDraft(it.client_uuid, it.account_id, it.thread_id, decode(it.payload_json))
        }

    fun get(clientUuid: String): LocalDraft? =
        q.draftGet(clientUuid).executeAsOneOrNull()?.let {
            LocalDraft(it.client_uuid, it.account_id, it.thread_id, decode(it.payload_json))
        }

    fun all(): List<LocalDraft> =
        q.draftsAll().executeAsList().map {
            LocalDraft(it.client_uuid, it.account_id, it.thread_id, decode(it.payload_json))
        }

    /**
     * Apenas rascunhos sem conversa (sem `thread_id`).
     */
    fun standalone(): List<LocalDraft> =
        q
            .draftsAll()
            .executeAsList()
            .filter { it.thread_id == null }
            .map {
                LocalDraft(it.client_uuid, it.account_id, it.thread_id, decode(it.payload_json))
            }

    /**
     * Corrupt stored JSON yields an empty DraftPayload instead of throwing.
     */
    private fun decode(json: String): DraftPayload = runCatching { apiJson.decodeFromString<DraftPayload>(json) }.getOrDefault(DraftPayload())

    /** Exclui do app e do servidor. */
    fun delete(clientUuid: String) {
        // Cancels a pending debounced push so it cannot send the draft after the delete.
        pending.remove(clientUuid)?.cancel()
        q.draftDelete(clientUuid)
        // Recording the deletion stops syncAll from re-importing the draft from the server. It
        // also makes syncAll resend the DELETE if this one fails.
        deleted.add(clientUuid)
        scope.launch { runCatching { api.deleteDraft(clientUuid) } }
    }

    /** Envio do conteúdo atual. Falhas não são re-tentadas aqui. */
    private suspend fun push(clientUuid: String) {
        val row = q.draftGet(clientUuid).executeAsOneOrNull() ?: return
        try {
            // A payload that is not a JSON object throws and counts as a failed push.
            val payload = apiJson.parseToJsonElement(row.payload_json).jsonObject
            api.putDraft(clientUuid, DraftPut(row.account_id, row.thread_id, payload))
        } catch (e: CancellationException) {
            // Cancelamento da coroutine precisa propagar.
            throw e
        } catch (_: Exception) { // falhou; fica synced = 0 e o próximo sync reenvia.
            return
        }
        try {
            // Passes the updated_at of the row that was sent, not the current time. A save during
            // the PUT writes a newer updated_at.
            q.draftMarkSynced(clientUuid, row.updated_at)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) { // continua synced = 0; o próximo sync cobre.
        }
    }

    /**
     * Pull de um único rascunho, sob o lock [syncing]. Rascunho com edição
     * local pendente (`synced = 0`) não é sobrescrito. "Sem rascunho" remoto
     * NÃO apaga o local.
     */
    suspend fun pullOne(clientUuid: String): LocalDraft? =
        syncing.withLock {
            val local = q.draftGet(clientUuid).executeAsOneOrNull()
            // An unsynced local edit wins and is returned without a network call.
            if (local != null && local.synced == 0L) return get(clientUuid)
            // A network failure returns null even when a synced local copy exists.
            val remote = runCatching { api.drafts() }.getOrNull() ?: return null
            val d = remote.firstOrNull { it.clientUuid == clientUuid } ?: return null
            // An undecodable remote payload leaves the local row untouched.
            val payload = runCatching { apiJson.decodeFromJsonElement<DraftPayload>(d.payload) }.getOrNull() ?: return null
            q.draftPut(clientUuid, d.accountId, d.threadId, apiJson.encodeToString(payload), nowMs(), synced = 1)
            get(clientUuid)
        }

    /**
     * Descarta o rascunho local só quando ele já está sincronizado
     * (`synced` != 0). Nunca toca em rascunho com edição local pendente
     * (`synced` = 0), pra preservar texto que ainda não chegou ao servidor.
     */
    fun dropRemote(clientUuid: String) {
        val local = q.draftGet(clientUuid).executeAsOneOrNull() ?: return
        if (local.synced != 0L) q.draftDelete(clientUuid)
    }

    /** Reconcilia com o servidor, preservando rascunhos não enviados. Segura [syncing]. */
    suspend fun syncAll(): Unit =
        syncing.withLock {
            // Local edits are pushed before the GET. A failed push is swallowed, so the loop
            // continues and that row stays synced = 0.
            q
                .draftsUnsynced()
                .executeAsList()
                .forEach { push(it.client_uuid) }
            // Exclusões locais registradas antes do GET.
            val deletedAtRequest = deleted.snapshot()
            // If the GET fails, nothing local changes, including the deleted set.
            val remote = runCatching { api.drafts() }.getOrNull() ?: return
            // Exclusões feitas durante a chamada são preservadas.
            deleted.keepOnly(remote.map { it.clientUuid }.toSet(), deletedAtRequest)
            for (d in remote) {
                if (deleted.has(d.clientUuid)) {
                    // O DELETE inicial pode ter falhado; reenvia em toda rodada.
                    runCatching { api.deleteDraft(d.clientUuid) }
                    continue
                }
                // Only drafts missing locally are inserted. An existing local row, synced or not,
                // is never overwritten here; pullOne is the path that refreshes one.
                if (q.draftGet(d.clientUuid).executeAsOneOrNull() == null) {
                    val payload = runCatching { apiJson.decodeFromJsonElement<DraftPayload>(d.payload) }.getOrNull() ?: continue
                    q.draftPut(d.clientUuid, d.accountId, d.threadId, apiJson.encodeToString(payload), nowMs(), synced = 1)
                    // delete() does not take [syncing], so it can run after the check above.
                    // Removing the row here keeps the pull from bringing back a draft deleted in
                    // the meantime.
                    if (deleted.has(d.clientUuid)) q.draftDelete(d.clientUuid)
                }
            }
        }

    /** Serializa reconciliação com [pullOne]. Evita duas escritas locais por
     *  leituras distintas de um draft que podem completar fora de ordem. */
    private val syncing = Mutex()
}
