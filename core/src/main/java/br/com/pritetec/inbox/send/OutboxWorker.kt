package br.com.pritetec.inbox.send

import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.OutboxRequest
import br.com.pritetec.inbox.api.OutboxStatus
import br.com.pritetec.inbox.api.SessionExpiredException
import br.com.pritetec.inbox.api.apiJson
import br.com.pritetec.inbox.db.Local_outbox
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Moves a single outbox row through the server — submit, poll, and the
 * delivery-detail refresh — and owns the status transitions that follow.
 *
 * Rows are re-read from the database where their current status matters;
 * failure classification reuses [QueueContext.retryReason].
 */
internal class OutboxWorker(
  private val ctx: QueueContext,
  private val onFinished: (clientUuid: String, success: Boolean, error: String?) -> Unit,
) {
  private val outbox get() = ctx.outbox

  /** Processes a `queued`/`submitted` row; other statuses are left alone. */
  suspend fun process(row: Local_outbox) {
    try {
      when (row.status) {
        "queued" -> submit(row)
        "submitted" -> poll(row)
      }
    } catch (cancel: CancellationException) {
      // ensureActive rethrows only when this coroutine's own job is cancelled. A
      // CancellationException raised inside the call while the job is still active falls through
      // to onFailure.
      currentCoroutineContext().ensureActive()
      // Only a cancelled job propagates; any other cancellation counts as a failure.
      onFailure(row, cancel)
    } catch (e: Exception) {
      onFailure(row, e)
    }
  }

  private suspend fun submit(row: Local_outbox) {
    // Anexos: só envia quando todos estão prontos, na ordem em que estão.
    // Um anexo que falhou faz o envio falhar também.
    val atts = ctx.uploads.byOwner(row.client_uuid).executeAsList()
    atts.firstOrNull { it.status == "failed" }?.let { dead ->
      markFinished(row, "failed", null, "anexo “${dead.filename}”: ${dead.error}")
      return
    }
    // Returns with the row still queued, so it is only sent once every attachment is complete.
    if (atts.any { it.status != "complete" }) return  // ainda subindo
    val stored = apiJson.decodeFromString(OutboxRequest.serializer(), row.payload_json)
    // upload_ids are rebuilt from the attachment rows in byOwner order, and null ids are dropped.
    val request = stored.copy(uploadIds = atts.mapNotNull { it.upload_id })
    val status = ctx.api.postOutbox(request)
    applyServerStatus(row, status)
  }

  private suspend fun poll(row: Local_outbox) {
    try {
      val status = ctx.api.outboxStatus(row.client_uuid)
      applyServerStatus(row, status)
    } catch (e: ApiException) {
      // Only a 404 re-queues the row. Other API errors go to onFailure through process.
      if (e.status == 404) {
        // Unknown to the server → re-submit.
        outbox.markStatus("queued", null, null, ctx.now(), row.client_uuid)
        ctx.bump()
      } else {
        throw e
      }
    }
  }

  private fun onFailure(row: Local_outbox, e: Exception) {
    val uuid = row.client_uuid
    val reason = when (e) {
      is SessionExpiredException -> null
      is ApiException -> QueueContext.retryReason(e) ?: run {
        markFinished(row, "failed", null, e.message)
        return
      }
      else -> "sem conexão"
    }
    // Session expired: wake again after the idle wait.
    if (reason == null) outbox.scheduleRetry(ctx.now() + ctx.idleWaitMs, "sessão encerrada: entre de novo", ctx.now(), uuid)
    else outbox.scheduleRetry(ctx.backoff(row.attempts), reason, ctx.now(), uuid)
    ctx.bump()
  }

  fun applyServerStatus(row: Local_outbox, status: OutboxStatus) {
    val uuid = row.client_uuid
    outbox.updateDelivery(
      status.sentMessageId, status.deliveryStatus, status.deliveryDetail, uuid,
    )
    // Re-read after updateDelivery so the checks below use the row's current status, not the
    // possibly stale row passed in.
    val current = outbox.get(uuid).executeAsOneOrNull() ?: return
    val accepted = current.status == "sent" || current.status == "failed"
    when {
      status.status == "sent" -> {
        // Skipping an already-sent row keeps attachment cleanup and onFinished from running a
        // second time.
        if (current.status != "sent") markFinished(current, "sent", status.status, null)
        else ctx.bump()
      }
      status.status == "failed" -> {
        // Already finished locally: only wake the queue.
        if (!accepted) {
          markFinished(current, "failed", status.status,
            status.error ?: "o servidor recusou o envio")
        } else {
          ctx.bump()
        }
      }
      else -> {
        // Not terminal: keep polling after the poll interval.
        outbox.markSubmitted(status.status,
          ctx.now() + ctx.pollIntervalMs, ctx.now(), uuid)
        ctx.bump()
      }
    }
  }

  /**
   * Re-polls the server status of a `sent` row; a `submitted` row goes through
   * [process], any other row is left alone. Errors are ignored.
   */
  suspend fun refresh(row: Local_outbox) {
    when (row.status) {
      "submitted" -> process(row)
      "sent" -> try {
        applyServerStatus(row, ctx.api.outboxStatus(row.client_uuid))
      } catch (e: CancellationException) {
        // As in process, only this job's own cancellation propagates. Anything else is dropped.
        currentCoroutineContext().ensureActive()
      } catch (e: Exception) {
        // Best-effort: the last-known delivery_status stays.
      }
    }
  }

  private fun markFinished(row: Local_outbox, status: String, serverStatus: String?, error: String?) {
    outbox.markStatus(status, serverStatus, error, ctx.now(), row.client_uuid)
    if (status == "sent") {
      // Enviado: os anexos locais são apagados.
      for (upload in ctx.uploads.byOwner(row.client_uuid).executeAsList()) {
        ctx.files.delete(upload.local_path)
        ctx.uploads.delete(upload.local_id)
      }
    }
    ctx.bump()
    onFinished(row.client_uuid, status == "sent", error)
  }
}
