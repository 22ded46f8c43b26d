package br.com.pritetec.inbox.send

import br.com.pritetec.inbox.api.OutboxRequest
import br.com.pritetec.inbox.api.apiJson
import br.com.pritetec.inbox.db.Local_outbox
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Tira da caixa de saída um e-mail que ficou em falha: devolve a linha
 * guardada, troca-a por um pedido novo ou reenvia o mesmo conteúdo sob
 * um id novo.
 */
internal class FailedOutbox(
    private val ctx: QueueContext,
    private val kick: () -> Unit,
) {
    private val outbox get() = ctx.outbox
    private val uploads get() = ctx.uploads

    /**
     * Tira da fila o e-mail em falha [clientUuid] e devolve a linha que ele
     * tinha, ou `null` sem tocar em nada se ele não está mais em falha.
     *
     * Com [newOwner], os anexos passam para ele e os que falharam voltam a
     * ser tentados; sem, os anexos e os seus arquivos são apagados.
     */
    fun takeBack(clientUuid: String, newOwner: String?): Local_outbox? {
        // Null means the row was no longer failed, and nothing was changed or announced.
        val taken = outbox.transactionWithResult<Pair<Local_outbox, List<String>>?> { takeBackRow(clientUuid, newOwner) } ?: return null

        // Files are deleted only after the transaction commits, so a rollback never leaves rows
        // pointing at removed files.
        taken.second.forEach(ctx.files::delete)
        changed()
        return taken.first
    }

    /** A linha tirada da fila e os caminhos dos arquivos que deixaram de ter dono. */
    private fun takeBackRow(clientUuid: String, newOwner: String?): Pair<Local_outbox, List<String>>? {
        outbox.beginWrite()
        val row = outbox.get(clientUuid).executeAsOneOrNull()
            ?.takeIf { it.status == "failed" } ?: return null
        val atts = uploads.byOwner(clientUuid).executeAsList()
        if (newOwner != null) {
            uploads.moveOwner(newOwner, clientUuid)
            // Only failed uploads are queued again; the others keep their state under the new
            // owner.
            atts.filter { it.status == "failed" }.forEach { uploads.retry(it.local_id) }
        } else {
            atts.forEach { uploads.delete(it.local_id) }
        }
        outbox.deleteFailed(clientUuid)
        // With a new owner the files are still in use, so none are handed back for deletion.
        return row to (if (newOwner != null) emptyList() else atts.map { it.local_path })
    }

    /**
     * Troca o e-mail em falha [clientUuid] por [request], que fica com os
     * anexos dele.
     *
     * `false` quando não chega a tocar na fila: o envio não estava mais em
     * falha.
     */
    fun replace(clientUuid: String, request: OutboxRequest, threadId: Long?): Boolean {
        // Attachments are left out of the stored payload; they follow the upload rows moved to the
        // new owner.
        val payload = apiJson.encodeToString(OutboxRequest.serializer(), request.copy(uploadIds = emptyList()))
        val t = ctx.now()

        val done = outbox.transactionWithResult {
            // Removal and insert share one transaction, so a failed insert also restores the
            // failed row.
            val taken = takeBackRow(clientUuid, request.clientUuid) != null
            if (taken) outbox.insert(request.clientUuid, request.accountId, threadId, payload, t, t)
            taken
        }
        if (done) changed()
        return done
    }

    /**
     * Envia de novo, sob um id novo, um e-mail que o servidor recusou.
     *
     * `false` sem tocar em nada quando o e-mail não está nessa situação.
     */
    @OptIn(ExperimentalUuidApi::class)
    fun resendStored(clientUuid: String): Boolean {
        val row = outbox.get(clientUuid).executeAsOneOrNull()?.takeIf(Companion::onServer)
            ?: return false

        // Um conteúdo guardado que não se lê é um erro, não um `false`.
        val request = checkNotNull(runCatching {
            apiJson.decodeFromString(OutboxRequest.serializer(), row.payload_json)
        }.getOrNull()) { UNREADABLE }

        // A random id makes this a new send; if the row stopped being failed meanwhile, replace
        // returns false.
        return replace(clientUuid, request.copy(clientUuid = Uuid.random().toString()), row.thread_id)
    }

    private fun changed() {
        ctx.bump()
        kick()
    }

    companion object {
        const val UNREADABLE = "o e-mail guardado neste aparelho não pôde ser lido"

        /** Falhou também no servidor, não só no aparelho. */
        fun onServer(row: Local_outbox): Boolean = row.status == "failed" && row.server_status == "failed"
    }
}
