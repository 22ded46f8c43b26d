// Stand-in for the backend server: resumable uploads, the outbox (send, status, pending agent sends, cancel),
// attachment download with Range, and the synced drafts.
package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.AgentVia
import br.com.pritetec.inbox.api.Draft
import br.com.pritetec.inbox.api.DraftPut
import br.com.pritetec.inbox.api.OutboxRequest
import br.com.pritetec.inbox.api.OutboxStatus
import br.com.pritetec.inbox.api.PendingSend
import br.com.pritetec.inbox.api.UploadCreateRequest
import br.com.pritetec.inbox.api.UploadCreated
import br.com.pritetec.inbox.api.UploadProgress
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.head
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val CHUNK = 4L * 1_048_576L
private const val MAX_UPLOAD = 52_428_800L

/** Publica o status de um envio para os aparelhos do dono. */
fun StubState.outboxUpdated(o: OutboxRec) = emit("outbox.updated", setOf(o.userId)) {
    val s = o.status
    put("client_uuid", s.clientUuid); put("status", s.status); s.error?.let { put("error", it) }
    s.deliveryStatus?.let { put("delivery_status", it) }; s.deliveryDetail?.let { put("delivery_detail", it) }
    s.threadId?.let { put("thread_id", it) }
}

/** Manda os envios de agente cujo prazo de espera venceu. */
fun StubState.releaseDueSends() {
    outbox.values.filter { it.status.status == "waiting" && (it.sendAfter ?: 0) <= now() }.forEach { o ->
        o.status = runCatching { sendMail(users[o.userId], o.req) }
            .getOrElse { e -> o.status.copy(status = "failed", error = e.message) }
        outboxUpdated(o)
    }
}

fun Route.sendRoutes(state: StubState) {
    post("/uploads") {
        val c = call.caller(state)
        val r = call.body(UploadCreateRequest.serializer())
        val created = state.tx {
            if (r.size < 0 || r.size > MAX_UPLOAD) invalid("O anexo passa de 50 MB.")
            // O mesmo arquivo (mesmo hash) já recebido por este usuário não precisa subir de novo.
            uploads.values.firstOrNull { it.userId == c.user.id && it.sha256.equals(r.sha256, true) && it.size == r.size && it.status == "complete" }
                ?.let { return@tx UploadCreated(it.id, CHUNK, it.size, "complete") }
            val u = UploadRec(newId(), c.user.id, r.filename, r.mime, r.size, r.sha256.lowercase())
            uploads[u.id] = u
            UploadCreated(u.id, CHUNK, 0, "pending")
        }
        call.reply(UploadCreated.serializer(), created)
    }

    put("/uploads/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val offset = call.request.queryParameters["offset"]?.toLongOrNull() ?: invalid("Informe o offset.")
        val bytes = call.receive<ByteArray>()
        val progress = state.tx {
            val u = uploads[id]?.takeIf { it.userId == c.user.id } ?: notFound("Upload")
            if (u.status == "complete") return@tx UploadProgress(u.size, "complete")
            val have = u.data.size.toLong()
            if (offset != have) {
                throw StubError(HttpStatusCode.Conflict, "Offset $offset não confere; o servidor tem $have bytes.", "conflict",
                    buildJsonObject { put("received_bytes", have) })
            }
            if (have + bytes.size > u.size) invalid("O trecho passa do tamanho declarado do arquivo.")
            u.data += bytes
            if (u.data.size.toLong() == u.size) {
                if (sha256Hex(u.data) != u.sha256) {
                    // Corrompido: zera e o cliente recomeça do 0 no mesmo upload.
                    u.data = ByteArray(0)
                    invalid("O arquivo chegou corrompido (SHA-256 não confere).")
                }
                u.status = "complete"
            }
            UploadProgress(u.data.size.toLong(), u.status)
        }
        call.reply(UploadProgress.serializer(), progress)
    }

    head("/uploads/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val u = state.tx { uploads[id]?.takeIf { it.userId == c.user.id } } ?: notFound("Upload")
        call.response.header("Upload-Offset", u.data.size.toString())
        call.response.header("Upload-Status", u.status)
        call.ok()
    }

    post("/outbox") {
        val c = call.caller(state)
        val req = call.body(OutboxRequest.serializer())
        val status = state.tx {
            // Idempotente pelo client_uuid: o segundo POST devolve o mesmo envio.
            outbox[req.clientUuid]?.let { return@tx it.status }
            account(c, req.accountId)
            if (req.to.isEmpty() && req.cc.isEmpty() && req.bcc.isEmpty()) invalid("Informe ao menos um destinatário.")
            (req.to + req.cc + req.bcc).forEach { if (!it.address.contains('@')) invalid("Endereço inválido: ${it.address}") }
            req.uploadIds.forEach { id -> uploads[id]?.takeIf { it.userId == c.user.id } ?: invalid("Anexo $id desconhecido.") }
            val rec = OutboxRec(c.user.id, req, OutboxStatus(req.clientUuid, "queued"), now())
            outbox[req.clientUuid] = rec
            rec.status = sendMail(c.user, req)
            outboxUpdated(rec)
            rec.status
        }
        call.reply(OutboxStatus.serializer(), status)
    }

    get("/outbox") {
        val c = call.caller(state)
        val list = state.tx {
            releaseDueSends()
            outbox.values.filter { it.userId == c.user.id && it.status.status == "waiting" }.map { o ->
                PendingSend(
                    clientUuid = o.req.clientUuid, accountId = o.req.accountId, threadId = o.req.replyToMessageId?.let { messages[it]?.threadId },
                    subject = o.req.subject, to = (o.req.to + o.req.cc + o.req.bcc).map { it.address }, status = "waiting",
                    sendAfter = o.sendAfter?.let(::isoOf), viaAgent = o.agentId?.let { agents[it] }?.let { AgentVia(it.a.id, it.a.name) },
                    createdAt = isoOf(o.createdAt),
                )
            }
        }
        call.reply(ListSerializer(PendingSend.serializer()), list)
    }

    get("/outbox/{uuid}") {
        val c = call.caller(state)
        val uuid = call.parameters["uuid"]!!
        val s = state.tx {
            releaseDueSends()
            outbox[uuid]?.takeIf { it.userId == c.user.id }?.status ?: notFound("Envio")
        }
        call.reply(OutboxStatus.serializer(), s)
    }

    delete("/outbox/{uuid}") {
        val c = call.caller(state)
        val uuid = call.parameters["uuid"]!!
        state.tx {
            // O que já passou da hora saiu antes deste pedido.
            releaseDueSends()
            val o = outbox[uuid]?.takeIf { it.userId == c.user.id } ?: notFound("Envio")
            if (o.status.status != "waiting") fail(HttpStatusCode.Conflict, "Este envio já saiu e não pode mais ser cancelado.")
            o.status = o.status.copy(status = "failed", error = "Cancelado pelo usuário.", deliveryStatus = "canceled")
            outboxUpdated(o)
        }
        call.ok()
    }

    get("/attachments/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val b = state.tx { blobs[id]?.also { message(c, it.messageId) } } ?: notFound("Anexo")
        val from = call.request.headers[HttpHeaders.Range]?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toLongOrNull() }
        if (from != null && from > 0 && from < b.bytes.size) {
            call.response.header(HttpHeaders.ContentRange, "bytes $from-${b.bytes.size - 1}/${b.bytes.size}")
            call.respondBytes(b.bytes.copyOfRange(from.toInt(), b.bytes.size), ContentType.parse(b.mime), HttpStatusCode.PartialContent)
        } else {
            call.respondBytes(b.bytes, ContentType.parse(b.mime), HttpStatusCode.OK)
        }
    }

    // ---------- rascunhos ----------

    get("/drafts") {
        val c = call.caller(state)
        call.reply(ListSerializer(Draft.serializer()), state.tx { drafts.values.filter { it.userId == c.user.id }.map { it.d } })
    }

    put("/drafts/{uuid}") {
        val c = call.caller(state)
        val uuid = call.parameters["uuid"]!!
        val put = call.body(DraftPut.serializer())
        val d = state.tx {
            put.accountId?.let { account(c, it) }
            put.threadId?.let { thread(c, it) }
            drafts[uuid]?.let { if (it.userId != c.user.id) forbidden() }
            val draft = Draft(uuid, put.accountId, put.threadId, put.payload, isoOf(now()))
            drafts[uuid] = DraftRec(c.user.id, draft)
            emit("draft.updated", setOf(c.user.id)) { put("client_uuid", uuid) }
            draft
        }
        call.reply(Draft.serializer(), d)
    }

    delete("/drafts/{uuid}") {
        val c = call.caller(state)
        val uuid = call.parameters["uuid"]!!
        state.tx {
            drafts[uuid]?.takeIf { it.userId == c.user.id } ?: notFound("Rascunho")
            drafts.remove(uuid)
            emit("draft.deleted", setOf(c.user.id)) { put("client_uuid", uuid) }
        }
        call.ok()
    }
}
