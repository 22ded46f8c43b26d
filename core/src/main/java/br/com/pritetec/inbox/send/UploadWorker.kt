package br.com.pritetec.inbox.send

import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.SessionExpiredException
import br.com.pritetec.inbox.api.UploadCreateRequest
import br.com.pritetec.inbox.db.LocalUploadsQueries
import br.com.pritetec.inbox.db.Local_uploads

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Move o arquivo de um recorte até o servidor, pedaço a pedaço.
 *
 * O segredo de ser retomável está no `upload_id` guardado no celular: o trabalho recomeça perguntando
 * ao servidor quantos bytes ele já tem, e segue a partir desse número.
 *
 * Só um pedaço do arquivo entra na memória por vez.
 */
internal class UploadWorker(private val ctx: QueueContext) {
    private val uploads: LocalUploadsQueries get() = ctx.uploads
    private val api get() = ctx.api

    /** Leva o upload adiante e, se algo falhar, decide o que fazer com a linha. */
    suspend fun process(start: Local_uploads) {
        val id = start.local_id
        // Devolve `true` quando mexeu em alguma coisa, e então a fila é avisada.
        val changed = try {
            upload(start)
        } catch (e: CancellationException) {
            // Se o próprio trabalho foi cancelado, isto relança; senão a falha é tratada como as outras.
            currentCoroutineContext().ensureActive()
            onFailure(id, e)
        } catch (e: Exception) {
            onFailure(id, e)
        }
        if (changed) ctx.bump()
    }

    private suspend fun upload(start: Local_uploads): Boolean {
        val id = start.local_id
        // Se o arquivo sumiu da galeria, não há nada a fazer além de avisar.
        if (!ctx.files.exists(start.local_path)) {
            uploads.markFailed("o arquivo local não existe mais", id)
            ctx.bump()
            // The queue was already notified just above, so returning false keeps process from
            // notifying it a second time.
            return false
        }

        if (start.upload_id == null) {
            // Ainda não há sessão no servidor: criamos uma.
            val created = api.createUpload(
                UploadCreateRequest(start.filename, start.mime, start.size, start.sha256),
            )
            uploads.setServerUpload(
                created.uploadId,
                created.chunkSize,
                created.receivedBytes,
                if (created.status == "complete") "complete" else "pending",
                id,
            )
        } else {
            // Já temos a sessão: antes de mandar qualquer pedaço, o servidor diz quantos bytes já tem,
            // ou que o upload já chegou a `complete`.
            val head = api.headUpload(start.upload_id)
            uploads.setOffset(head.receivedBytes, statusOf(head.status), id)
        }
        ctx.bump()

        // Anda pelo arquivo pedaço a pedaço.
        while (true) {
            // Re-read every time, because each step rewrites the offset and status. The loop ends
            // once the status is no longer pending.
            val row = uploads.get(id).executeAsOne()
            if (row.status != "pending") return true
            if (!step(row)) return false
            ctx.bump()
        }
    }

    /**
     * Envia um pedaço, ou confere o servidor quando todos os bytes já foram mandados. Devolve `true`
     * quando há mais a fazer agora, ou `false` quando a tentativa já foi reprogramada.
     */
    private suspend fun step(row: Local_uploads): Boolean {
        val id = row.local_id
        val offset = row.received_bytes
        // Never null here: upload() stores a server upload_id before the loop calls step.
        val uploadId = row.upload_id!!

        if (offset >= row.size) {
            // O celular já mandou todos os bytes: pergunta ao servidor em que pé está.
            val head = api.headUpload(uploadId)
            uploads.setOffset(head.receivedBytes, statusOf(head.status), id)
            // If the server reports fewer bytes than the size, setOffset has already lowered the
            // offset. Returning true then sends the file again from that point.
            if (head.status != "complete" && head.receivedBytes >= row.size) {
                // O servidor já tem tudo, mas ainda não marcou `complete`. Espera.
                uploads.scheduleRetry(ctx.now() + ctx.pollIntervalMs, "conferindo o arquivo no servidor", id)
                ctx.bump()
                return false
            }
            return true
        }

        // The last piece may be shorter than the others. For example, size 10_000_000, chunk
        // 4_194_304 and offset 8_388_608 give 1_611_392 bytes.
        val length = minOf(row.chunk_size, row.size - offset).toInt()
        val bytes = ctx.files.readChunk(row.local_path, offset, length)
        try {
            val progress = api.putChunk(uploadId, offset, bytes)
            uploads.setOffset(progress.receivedBytes, statusOf(progress.status), id)
        } catch (e: ApiException) {
            // 409: o servidor tem outro valor de "quantos bytes têm". Vale o da resposta; sem ele,
            // pergunta por `HEAD`.
            if (e.status != 409) throw e
            val received = e.receivedBytes ?: api.headUpload(uploadId).receivedBytes
            // Forced to pending so the loop goes on from the server's offset, not from ours.
            uploads.setOffset(received, "pending", id)
        }
        return true
    }

    /** Traduz a falha em falha definitiva ou nova tentativa. Devolve `true` quando mexeu na linha. */
    private fun onFailure(id: String, e: Exception): Boolean {
        if (e is SessionExpiredException) {
            // Tentar de novo agora só repetiria o 401: espere o usuário entrar outra vez.
            uploads.scheduleRetry(ctx.now() + ctx.idleWaitMs, "sessão encerrada: entre de novo", id)
            return true
        }
        // The row may have been removed in the meantime. With nothing changed, returning false
        // skips the notification.
        val row = uploads.get(id).executeAsOneOrNull() ?: return false

        if (e is ApiException) {
            onApiError(row, e)
        } else {
            // Falha de rede: tenta de novo mais tarde.
            uploads.scheduleRetry(ctx.backoff(row.attempts), "sem conexão", id)
        }
        return true
    }

    private fun onApiError(row: Local_uploads, e: ApiException) {
        val id = row.local_id
        val uploadId = row.upload_id
        val retry = QueueContext.retryReason(e)

        // 404 and 422 are checked before the generic retry reason so their own handling wins.
        when {
            e.status == 404 -> {
                // A sessão expirou ou foi apagada: abrir uma nova a partir do offset 0.
                uploads.resetServerUpload(id)
                uploads.scheduleRetry(ctx.backoff(row.attempts), "upload expirou no servidor; recomeçando", id)
            }

            // 422: os bytes chegaram corrompidos. Recomeça do zero na mesma sessão; depois de algumas
            // tentativas, desiste do arquivo.
            e.status == 422 && uploadId != null -> if (row.attempts >= 2) {
                uploads.markFailed("o arquivo chegou corrompido ao servidor (${e.message})", id)
            } else {
                // Keeps the same upload_id and chunk size, but rewinds the offset to 0.
                uploads.setServerUpload(uploadId, row.chunk_size, 0, "pending", id)
                uploads.scheduleRetry(ctx.backoff(row.attempts), e.message, id)
            }

            retry != null -> uploads.scheduleRetry(ctx.backoff(row.attempts), retry, id)

            else -> uploads.markFailed(e.message, id)
        }
    }

    /**
     * Any server status other than complete is kept as pending, so the loop keeps sending.
     */
    private fun statusOf(server: String) = if (server == "complete") "complete" else "pending"
}
