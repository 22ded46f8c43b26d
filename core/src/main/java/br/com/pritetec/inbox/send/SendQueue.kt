package br.com.pritetec.inbox.send

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.api.OutboxRequest
import br.com.pritetec.inbox.api.OutboxStatus
import br.com.pritetec.inbox.api.apiJson
import br.com.pritetec.inbox.db.LocalDatabase
import br.com.pritetec.inbox.db.LocalOutboxQueries
import br.com.pritetec.inbox.db.LocalUploadsQueries
import br.com.pritetec.inbox.db.Local_outbox
import br.com.pritetec.inbox.db.Local_uploads
import br.com.pritetec.inbox.platform.LocalFileInfo
import br.com.pritetec.inbox.platform.LocalFileStore
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The offline-first send queue — the coordinator.
 *
 * The UI adds a message or an attachment and returns immediately. The network
 * work belongs to the two workers: pending attachments upload first
 * (UploadWorker), then the messages are sent (OutboxWorker). This class is the
 * main loop that drives them, owns the queries, and offers the read models for
 * the UI.
 *
 * The loop is woken via [kick]; it does the due work and sleeps until the next
 * due moment or a kick, at most [idleWaitMs]. When the outbox worker finishes
 * an item it reports the outcome through [onFinished].
 */
class SendQueue(
    db: LocalDatabase,
    api: ApiClient,
    private val files: LocalFileStore,
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    retryDelayMs: (Long) -> Long = ::defaultRetryDelay,
    pollIntervalMs: Long = 5000L,
    private val idleWaitMs: Long = 30_000L,
) {
    // The workers get bump so that upload progress and outcomes reach version.
    private val ctx = QueueContext(db, api, files, QueueTiming(now, retryDelayMs, pollIntervalMs, idleWaitMs), ::bump)
    private val uploadWorker = UploadWorker(ctx)
    // onFinished is read when each item finishes, so a hook assigned after construction still
    // fires.
    private val outboxWorker = OutboxWorker(ctx) { uuid, sent, error -> onFinished?.invoke(uuid, sent, error) }

    /** "Take back" and "edit" for sends the SERVER rejected. */
    private val failed = FailedOutbox(ctx, ::kick)

    // A conflated channel keeps at most one pending wake, so trySend never suspends and a burst of
    // kicks costs one cycle.
    internal val wake = Channel<Unit>(Channel.CONFLATED)
    private val runMutex = Mutex()
    private var job: Job? = null
    private val _version = MutableStateFlow(0L)

    /** Bumps whenever something the UI depends on changed (enqueue, upload
     * progress/outcome, removal). Readers rerun their reads when this changes. */
    val version: StateFlow<Long> = _version.asStateFlow()

    private val uploads: LocalUploadsQueries get() = ctx.uploads
    private val outbox: LocalOutboxQueries get() = ctx.outbox

    /** Optional UI hook fired after an operation finishes (sent OR failed). */
    var onFinished: ((clientUuid: String, sent: Boolean, detail: String?) -> Unit)? = null

    private var scope: CoroutineScope? = null

    /**
     * Starts the main loop: process what is due, then wait until [kick] or the
     * computed timeout, repeat.
     */
    fun start(scope: CoroutineScope) {
        // Calling start again while the loop runs does nothing.
        if (job?.isActive == true) return
        this.scope = scope
        job = scope.launch {
            while (isActive) {
                val waitMs = runSafely()
                // At least 1 ms, so an overdue item (wait 0) reruns the cycle almost at once. A
                // kick ends the wait early. A timeout returns null, which is ignored.
                withTimeoutOrNull(waitMs.coerceAtLeast(1L)) { wake.receive() }
            }
        }
    }

    /** One cycle that never throws: on failure (or a cancellation not aimed at
     * this coroutine) the loop sleeps [idleWaitMs]. */
    private suspend fun runSafely(): Long = try {
        runOnce()
    } catch (e: CancellationException) {
        // Rethrows only when this loop's own coroutine is cancelled, so stop() still ends the
        // loop. A cancellation from anywhere else counts as a failed cycle, and the loop sleeps
        // idleWaitMs.
        currentCoroutineContext().ensureActive()
        idleWaitMs
    } catch (_: Exception) {
        idleWaitMs
    }

    fun stop() {
        job?.cancel()
        // Clearing job lets a later start() launch a new loop.
        job = null
    }

    /** Wake the main loop (a new item was enqueued, or connectivity returned).
     * The channel is conflated, so a burst of kicks collapses to one wake. */
    fun kick() {
        wake.trySend(Unit)
    }

    // ---------- álbum / anexos ----------

    /** Imports a file from disk and registers it as a pending attachment of the
     * outgoing message `ownerUuid`. Rejects oversize. */
    fun attachFile(ownerUuid: String, sourcePath: String, filename: String? = null): Local_uploads {
        val localId = Uuid.random().toString()
        val info = files.importFile(sourcePath, localId, filename)
        return register(ownerUuid, localId, info)
    }

    /** Imports in-memory bytes (paste/camera) and registers it as a pending
     * attachment of the outgoing message `ownerUuid`. */
    fun attachBytes(ownerUuid: String, bytes: ByteArray, filename: String, mime: String): Local_uploads {
        val localId = Uuid.random().toString()
        val info = files.importBytes(bytes, localId, filename, mime)
        return register(ownerUuid, localId, info)
    }

    private fun register(ownerUuid: String, localId: String, info: LocalFileInfo): Local_uploads {
        // 50 MiB limit per attachment.
        if (info.size > MAX_FILE_BYTES) {
            files.delete(info.path)
            throw AttachmentTooLargeException(info.filename, info.size)
        }
        uploads.insert(localId, ownerUuid, info.path, info.filename, info.mime, info.size, info.sha256, now())
        bump()
        kick()
        return uploads.get(localId).executeAsOne()
    }

    /** Local attachment rows of the outgoing message `ownerUuid`. */
    fun attachments(ownerUuid: String): List<Local_uploads> = uploads.byOwner(ownerUuid).executeAsList()

    /** Removes an attachment row and its local file. */
    fun removeAttachment(localId: String) {
        // Removing an unknown id does nothing. The row is deleted before its file.
        val row = uploads.get(localId).executeAsOneOrNull() ?: return
        uploads.delete(localId)
        files.delete(row.local_path)
        bump()
    }

    // ---------- álbum ----------

    /** Enqueues a message. Never touches the network. */
    fun enqueue(request: OutboxRequest, threadId: Long?) {
        val t = now()
        // The body is stored WITHOUT its attachments.
        val body = apiJson.encodeToString(OutboxRequest.serializer(), request.copy(uploadIds = emptyList()))
        outbox.insert(request.clientUuid, request.accountId, threadId, body, t, t)
        bump()
        kick()
    }

    /** Retries one item. For a send the SERVER rejected this re-sends what was
     * stored; otherwise its failed attachments and the item are retried. False
     * when not found. */
    fun retry(clientUuid: String): Boolean {
        val row = outbox.get(clientUuid).executeAsOneOrNull() ?: return false
        // A server-failed item takes the stored-resend path and returns its result, skipping the
        // attachment reset below.
        if (failedOnServer(row)) return failed.resendStored(clientUuid)
        uploads.byOwner(clientUuid).executeAsList().filter { it.status == STATUS_FAILED }.forEach {
            uploads.retry(it.local_id)
        }
        outbox.retryFailed(now(), clientUuid)
        bump()
        kick()
        // Tells whether the row was failed before this retry, read before retryFailed ran. A
        // queued item gives false even though its failed attachments were reset.
        return row.status == STATUS_FAILED
    }

    /** True only for a send the SERVER rejected. */
    fun failedOnServer(row: Local_outbox): Boolean = FailedOutbox.onServer(row)

    /** Replaces a server-failed send with the edited [request]. */
    fun resendEdited(clientUuid: String, request: OutboxRequest, threadId: Long?): Boolean =
        failed.replace(clientUuid, request, threadId)

    /** Takes back a failed send, returning its row; null when there was none. */
    fun takeBack(clientUuid: String, newOwner: String?): Local_outbox? = failed.takeBack(clientUuid, newOwner)

    /** Discards a failed send. False when there was none. */
    fun discardFailed(clientUuid: String): Boolean = takeBack(clientUuid, null) != null

    /** Every outbox item. */
    fun outboxItems(): List<Local_outbox> = outbox.all().executeAsList()

    /** Items the app would stop sending on quit (queued + uploading) — the
     * quit dialog's wording. */
    fun pendingForQuit(): Int =
        outboxItems().count { it.status == STATUS_QUEUED } + uploads.pending().executeAsList()
            .count { it.status == STATUS_PENDING }

    fun outboxItem(clientUuid: String): Local_outbox? = outbox.get(clientUuid).executeAsOneOrNull()

    /** Folds a server status (push or resync) into the local item. */
    fun onServerStatus(status: OutboxStatus) {
        val row = outbox.get(status.clientUuid).executeAsOneOrNull() ?: return
        outboxWorker.applyServerStatus(row, status)
        // Sent but the server message id is still unknown: fetch it.
        val after = outbox.get(status.clientUuid).executeAsOneOrNull()
        // The row is read again because applyServerStatus may have changed it. Before start() the
        // scope is null, so no fetch is launched.
        if (after?.status == STATUS_SENT && after.sent_message_id == null) {
            scope?.launch { refresh(status.clientUuid) }
        }
    }

    /** Kicks the loop, then re-syncs the recently submitted items with the
     * server. */
    suspend fun resync() {
        kick()
        runMutex.withLock {
            // Runs under runMutex so a refresh never overlaps a runOnce cycle. The window reaches
            // 48 h back from now.
            outbox.toResync(now() - RESYNC_WINDOW_MS).executeAsList().forEach { outboxWorker.refresh(it) }
        }
    }

    /** Refreshes ONE item's server status. */
    suspend fun refresh(clientUuid: String) {
        runMutex.withLock {
            outbox.get(clientUuid).executeAsOneOrNull()?.let { outboxWorker.refresh(it) }
        }
    }

    /** The delivery badge of one outbox row over LOCAL state. */
    fun badge(row: Local_outbox): DeliveryBadge =
        DeliveryBadges.of(row, statusText(row, uploads.byOwner(row.client_uuid).executeAsList()))

    /** Delivery badges of the outbox items of [threadId], resolved against its
     * server [messages]. */
    fun badgesFor(threadId: Long, messages: List<Message>): Map<Long, DeliveryBadge> =
        DeliveryBadges.byMessage(messages, outboxItems().filter { it.thread_id == threadId }, ::badge)

    /** Human-readable state of one item, to show in the UI. */
    fun statusText(clientUuid: String): String {
        val row = outbox.get(clientUuid).executeAsOneOrNull() ?: return ""
        return statusText(row, uploads.byOwner(clientUuid).executeAsList())
    }

    /**
     * Runs one cycle of the main loop: due uploads first, then due sends.
     * Returns how long to sleep until the next due moment — [idleWaitMs] when
     * nothing is pending, so an idle queue sleeps instead of ticking.
     */
    suspend fun runOnce(): Long = runMutex.withLock {
        // Uploads first: a completed upload can make its message ready.
        uploads.pending().executeAsList().forEach { if (it.next_attempt_at <= now()) uploadWorker.process(it) }
        // Then the sends.
        outbox.pending().executeAsList().forEach { if (it.next_attempt_at <= now()) outboxWorker.process(it) }
        nextWakeMs()
    }

    /**
     * The delta until the soonest next_attempt_at across pending uploads and
     * READY outbox items (submitted, or with every attachment complete), capped
     * at [idleWaitMs]. Items still waiting on uploads are woken by a kick.
     */
    private fun nextWakeMs(): Long {
        val t = now()
        // all() is true on an empty list, so a message with no attachments is ready at once. Items
        // blocked on an upload are left out and wait for a kick.
        val readyOutbox = outbox.pending().executeAsList().filter {
            it.status == STATUS_SUBMITTED ||
                uploads.byOwner(it.client_uuid).executeAsList()
                    .all { a -> a.status == STATUS_COMPLETE }
        }
        val times = uploads.pending().executeAsList().map { it.next_attempt_at } +
            readyOutbox.map { it.next_attempt_at }
        if (times.isEmpty()) return idleWaitMs
        // With the soonest item due in 12_000 ms this returns 12_000. An overdue item gives 0, and
        // one due in 90_000 ms is capped to 30_000.
        return (times.min() - t).coerceIn(0L, idleWaitMs)
    }

    /** Housekeeping: drops outbox rows older than a week. */
    fun cleanup() {
        // 7 * 24 * 60 * 60 * 1000 = 604_800_000 ms, one week before now.
        outbox.deleteOld(now() - 7L * 24 * 60 * 60 * 1000)
    }

    /** Signals the UI that queue state changed (enqueue, upload progress/outcome,
     * removal). Drives [version] so readers recompose on change. */
    fun bump() {
        // Each call sets a new value. StateFlow drops repeats of an equal value, so this increment
        // is what makes readers rerun.
        _version.value += 1
    }

    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_COMPLETE = "complete"
        const val STATUS_FAILED = "failed"
        const val STATUS_QUEUED = "queued"
        const val STATUS_SUBMITTED = "submitted"
        const val STATUS_SENT = "sent"

        /** How far back still-unfinished items are re-checked with the server. */
        const val RESYNC_WINDOW_MS = 48L * 60 * 60 * 1000

        /**
         * Human status of an item. While attachments upload, a queued message
         * names the real blocker ("aguardando 2 anexos"); once nothing waits on
         * an upload it reads as sending, or as waiting for a connection when it
         * carries an error.
         */
        fun statusText(row: Local_outbox, attachments: List<Local_uploads>): String = when (row.status) {
            STATUS_SENT -> "enviado"
            STATUS_FAILED -> "falhou: ${row.error ?: "motivo desconhecido"}"
            STATUS_SUBMITTED -> "enviando"
            STATUS_QUEUED -> {
                // This counts pending and failed attachments alike, since either one still blocks
                // the send.
                val waiting = attachments.count { it.status != STATUS_COMPLETE }
                when {
                    waiting == 1 -> "aguardando 1 anexo"
                    waiting > 1 -> "aguardando $waiting anexos"
                    row.error != null -> "aguardando conexão"
                    else -> "enviando"
                }
            }
            else -> row.status
        }
    }
}
