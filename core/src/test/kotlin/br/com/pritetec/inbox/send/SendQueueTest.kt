/*
 * Drives SendQueue one step at a time against a loopback HTTP server and a temporary inbox.db. An
 * injected clock controls retry and poll delays: tests add to a variable instead of sleeping. Each
 * test registers server routes, attaches bytes, enqueues a message and calls runOnce repeatedly.
 * It then checks the outbox row, the attachment rows, the files on disk and the onFinished calls
 * collected in finished. open builds the database, signed-in client and file store before the
 * queue that depends on them, and close releases the client, server and database after every test.
 */
package br.com.pritetec.inbox.send

import br.com.pritetec.inbox.Loopback
import br.com.pritetec.inbox.Reply
import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.OutboxRequest
import br.com.pritetec.inbox.json
import br.com.pritetec.inbox.platform.DesktopFileStore
import br.com.pritetec.inbox.TestDb
import br.com.pritetec.inbox.signedIn
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The offline send queue on the real inbox.db, sending to a loopback server. */
class SendQueueTest {
    @TempDir
    lateinit var dir: Path
    private val server = Loopback()
    /**
     * Read by the queue through now; only the tests move it forward, so each runOnce sees a fixed
     * time.
     */
    private var clock = 1_000_000L
    /**
     * Each onFinished call lands here as (client uuid, sent, error), so tests can assert both the
     * count and the order of completions.
     */
    private val finished = mutableListOf<Triple<String, Boolean, String?>>()
    private lateinit var local: TestDb
    private lateinit var api: ApiClient
    private lateinit var files: DesktopFileStore
    private lateinit var queue: SendQueue

    @BeforeTest
    fun open() {
        local = TestDb(dir.toFile())
        api = signedIn(server)
        files = DesktopFileStore(dir.toString())
        queue = SendQueue(local.db, api, files, now = { clock })
        queue.onFinished = { uuid, sent, error -> finished += Triple(uuid, sent, error) }
    }

    @AfterTest
    fun close() {
        api.http.close()
        server.close()
        local.close()
    }

    private fun request(uuid: String) =
        OutboxRequest(uuid, accountId = 3, to = listOf(Address(address = "bia@x.com")), subject = "Proposta", html = "<p>oi</p>")

    /** The server takes uploads in [chunk]-byte pieces and completes them at [size] bytes. */
    private fun acceptUploads(size: Int, chunk: Int, received: ByteArrayOutputStream = ByteArrayOutputStream()) {
        // Every upload gets id 77 and starts at 0 received bytes, so the first PUT is expected at
        // offset 0.
        server.on("POST /v1/uploads") { json("""{"upload_id":77,"chunk_size":$chunk,"received_bytes":0}""") }
        server.on("PUT /v1/uploads/77") {
            // The handler asserts that the offset equals the bytes already received, so a skipped
            // or repeated piece fails the test inside the server. For example, with size 10 and
            // chunk 4 the PUTs arrive at offsets 0, 4 and 8, and only the third reports complete.
            val offset = it.query!!.removePrefix("offset=").toInt()
            assertEquals(received.size(), offset)
            received.write(it.body.encodeToByteArray())
            json("""{"received_bytes":${received.size()},"status":"${if (received.size() >= size) "complete" else "pending"}"}""")
        }
    }

    private fun row(uuid: String) = queue.outboxItem(uuid)

    @Test
    fun attachmentGoesUpInPiecesThenTheMessageIsPostedAndFollowedUntilSent() = runBlocking {
        val received = ByteArrayOutputStream()
        acceptUploads(size = 10, chunk = 4, received = received)
        server.on("POST /v1/outbox") { json("""{"client_uuid":"u1","status":"queued"}""") }
        server.on("GET /v1/outbox/u1") {
            json("""{"client_uuid":"u1","status":"sent","sent_message_id":"<m1@x>","delivery_status":"delivered"}""")
        }
        val attachment = queue.attachBytes("u1", "0123456789".encodeToByteArray(), "a.txt", "text/plain")
        queue.enqueue(request("u1"), threadId = 40)
        // The attachment is still local, so the status text counts one pending attachment instead
        // of describing a send.
        assertEquals("aguardando 1 anexo", queue.statusText("u1"))

        // The 10 bytes go up as 4, 4 and 2 in three PUTs, then the outbox POST carries upload id
        // 77; the returned 5000 is the wait before the first status poll.
        assertEquals(5000L, queue.runOnce()) // posted; polled after the poll interval
        assertEquals("0123456789", received.toString())
        assertEquals(3, server.count("PUT /v1/uploads/77"))
        assertContains(server.calls.single { it.path == "/v1/outbox" }.body, "\"upload_ids\":[77]")
        assertEquals("submitted", row("u1")?.status)

        queue.runOnce()
        // The clock has not moved, so the poll is not due and no GET is made.
        assertEquals(0, server.count("GET /v1/outbox/u1")) // not due yet
        clock += 5000
        queue.runOnce()
        assertEquals("sent", row("u1")?.status)
        assertEquals("<m1@x>", row("u1")?.sent_message_id)
        // Exactly one completion is reported, as sent and with no error.
        assertEquals(listOf(Triple("u1", true, null as String?)), finished)
        // After a confirmed send, both the attachment rows and the stored file are removed.
        assertTrue(queue.attachments("u1").isEmpty())
        assertFalse(files.exists(attachment.local_path))
    }

    @Test
    fun failuresEitherWaitOrStop() = runBlocking {
        server.on("POST /v1/outbox") { json("""{"error":{"code":"internal","message":"fora"}}""", 503) }
        queue.enqueue(request("u1"), null)
        queue.runOnce()
        assertEquals("queued", row("u1")?.status)
        assertEquals("servidor indisponível (503)", row("u1")?.error)
        // The first 503 sets the next attempt 1000 ms after the current clock and keeps the row
        // queued with a readable error.
        assertEquals(clock + 1000, row("u1")?.next_attempt_at)
        assertEquals("aguardando conexão", queue.statusText("u1"))
        queue.runOnce()
        // The next attempt is still in the future, so this run makes no second POST.
        assertEquals(1, server.count("POST /v1/outbox"))

        // Sent, then forgotten by the server: it goes out again.
        server.on("POST /v1/outbox") { json("""{"client_uuid":"u1","status":"sending"}""") }
        clock += 1000
        queue.runOnce()
        // A 404 on the status poll means the server no longer knows the send, and the row goes
        // back to queued.
        server.on("GET /v1/outbox/u1") { json("""{"error":{"code":"not_found","message":"Envio não encontrado."}}""", 404) }
        clock += 5000
        queue.runOnce()
        assertEquals("queued", row("u1")?.status)

        // Refused for good: it stops with the server's reason.
        server.on("POST /v1/outbox") { json("""{"error":{"code":"invalid","message":"Destinatário inválido."}}""", 422) }
        // The clock is not advanced, yet this run posts a third time, so the row reset after the
        // 404 is due at once.
        queue.runOnce()
        assertEquals(3, server.count("POST /v1/outbox"))
        assertEquals("failed", row("u1")?.status)
        assertEquals(listOf(Triple<String, Boolean, String?>("u1", false, "Destinatário inválido.")), finished)
        // This refusal came as an HTTP 422 on the POST rather than as a failed status in a server
        // answer, so failedOnServer is false and retry keeps the same uuid.
        assertFalse(queue.failedOnServer(row("u1")!!))
        assertTrue(queue.retry("u1"))
        assertEquals("queued", row("u1")?.status)
    }

    @Test
    fun sendRefusedByTheServerIsResentUnderANewIdOrDiscardedWithItsFiles() = runBlocking {
        acceptUploads(size = 3, chunk = 1024)
        // The POST succeeds at the HTTP level but the body reports the send as failed with a
        // reason, which is the case failedOnServer detects.
        server.on("POST /v1/outbox") { json("""{"client_uuid":"x","status":"failed","error":"Caixa cheia."}""") }
        val file = queue.attachBytes("u1", "abc".encodeToByteArray(), "a.txt", "text/plain")
        queue.enqueue(request("u1"), threadId = 40)
        queue.runOnce()
        assertTrue(queue.failedOnServer(row("u1")!!))
        assertEquals("falhou: Caixa cheia.", queue.statusText("u1"))

        assertTrue(queue.retry("u1"))
        // Retrying a send the server marked failed replaces the row: the old uuid is gone and a
        // new one takes its thread and attachments.
        assertNull(row("u1"))
        val again = queue.outboxItems().single()
        assertNotEquals("u1", again.client_uuid)
        assertEquals(40L, again.thread_id)
        assertEquals("queued", again.status)
        assertEquals(listOf(file.local_id), queue.attachments(again.client_uuid).map { it.local_id })
        // The new row is queued rather than failed, so it cannot be discarded yet.
        assertFalse(queue.discardFailed(again.client_uuid)) // only failed sends can be taken back

        // The server still answers failed, so after this run the new row is failed and
        // discardFailed accepts it.
        queue.runOnce()
        assertEquals(2, server.count("POST /v1/outbox"))
        // Only one upload was ever created: the attachment finished during the first attempt and
        // is reused under the new uuid.
        assertEquals(1, server.count("POST /v1/uploads"))
        assertTrue(queue.discardFailed(again.client_uuid))
        assertTrue(queue.outboxItems().isEmpty())
        // Discarding removes the attachment rows and deletes the stored file as well as the outbox
        // row.
        assertTrue(queue.attachments(again.client_uuid).isEmpty())
        assertFalse(files.exists(file.local_path))
    }

    @Test
    fun interruptedUploadGoesOnFromWhatTheServerAlreadyHas() = runBlocking {
        // Bytes the fake server holds; the PUT handler and the HEAD reply both read it.
        var has = 4 // the server kept 4 bytes of an earlier attempt
        server.on("POST /v1/uploads") { json("""{"upload_id":77,"chunk_size":4}""") }
        server.on("PUT /v1/uploads/77") {
            val offset = it.query!!.removePrefix("offset=").toInt()
            // Trace: the first PUT at 0 mismatches and gets 409 with 4 received; the PUT at 4
            // moves has to 8 but answers 502; after the wait, HEAD reports 8 and the PUT at 8
            // sends the last 2 bytes, reaching 10 and complete.
            when {
                offset != has -> json("""{"error":{"code":"conflict","message":"offset"},"received_bytes":$has}""", 409)
                has == 4 -> { has = 8; json("""{"error":{"code":"internal","message":"caiu"}}""", 502) }
                else -> { has = offset + it.body.length; json("""{"received_bytes":$has,"status":"${if (has == 10) "complete" else "pending"}"}""") }
            }
        }
        server.on("HEAD /v1/uploads/77") { Reply(200, headers = mapOf("Upload-Offset" to "$has", "Upload-Status" to "pending")) }
        server.on("POST /v1/outbox") { json("""{"client_uuid":"u1","status":"queued"}""") }
        val upload = queue.attachBytes("u1", "0123456789".encodeToByteArray(), "a.txt", "text/plain")
        queue.enqueue(request("u1"), null)

        queue.runOnce()
        assertEquals("servidor indisponível (502)", queue.attachments("u1").single().error)
        // The message is not posted while any attachment is unfinished.
        assertEquals(0, server.count("POST /v1/outbox"))
        // A minute ahead, so the attachment that failed with 502 is due again.
        clock += 60_000
        queue.runOnce()
        val offsets = server.calls.filter { it.method == "PUT" }.map { it.query }
        assertEquals(listOf("offset=0", "offset=4", "offset=8"), offsets)
        // One HEAD across both runs is enough to resume, and the offsets show no byte was sent
        // twice.
        assertEquals(1, server.count("HEAD /v1/uploads/77"))
        assertEquals("complete", queue.attachments("u1").single().status)
        // The same attachment row is resumed rather than replaced.
        assertEquals(upload.local_id, queue.attachments("u1").single().local_id)
        assertEquals(1, server.count("POST /v1/outbox"))
    }
}
