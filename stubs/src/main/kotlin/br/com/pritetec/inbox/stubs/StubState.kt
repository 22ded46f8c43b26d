// Stand-in for the backend server: the whole in-memory state of the stub (users, sessions, mailboxes,
// threads, messages, uploads, sends, events) and the mail logic that works on it.
package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.AccountSettings
import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.AttachmentInfo
import br.com.pritetec.inbox.api.Draft
import br.com.pritetec.inbox.api.EventUser
import br.com.pritetec.inbox.api.Folder
import br.com.pritetec.inbox.api.MailLabel
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.api.OutboxRequest
import br.com.pritetec.inbox.api.OutboxStatus
import br.com.pritetec.inbox.api.ThreadContact
import br.com.pritetec.inbox.api.ThreadEvent
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.User
import br.com.pritetec.inbox.api.apiJson
import io.ktor.http.HttpStatusCode
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Falha de uma rota: vira o envelope `{"error":{code,message}}` com o status dado. */
class StubError(
    val status: HttpStatusCode,
    override val message: String,
    val code: String? = null,
    val extra: JsonObject = JsonObject(emptyMap()),
) : RuntimeException(message)

fun fail(status: HttpStatusCode, message: String, code: String? = null): Nothing = throw StubError(status, message, code)
fun notFound(what: String): Nothing = fail(HttpStatusCode.NotFound, "$what não encontrado(a).", "not_found")
fun invalid(message: String): Nothing = fail(HttpStatusCode.UnprocessableEntity, message, "invalid")
fun forbidden(): Nothing = fail(HttpStatusCode.Forbidden, "Sem permissão para isso.", "forbidden")

/** Always with milliseconds, so that the client, which orders these stamps as text, orders them by time. */
fun isoOf(ms: Long): String = ISO_MS.format(Instant.ofEpochMilli(ms))
private val ISO_MS = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC)
fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
fun domainOf(email: String): String = email.substringAfter('@', "").lowercase()

class UserRec(
    val id: Long, var name: String, var email: String, var password: String,
    var jobTitle: String? = null, var superadmin: Boolean = false, var canAddPersonal: Boolean = true,
    var disabled: Boolean = false, var prefs: JsonObject = JsonObject(emptyMap()),
    val createdAt: String, var lastSeenAt: String? = null,
) {
    fun toUser() = User(id, name, email, jobTitle, superadmin, canAddPersonal, prefs)
}

class DeviceRec(
    val id: Long, val userId: Long, val platform: String, var name: String, val key: String,
    val createdAt: String, var lastSeenAt: String? = null, var pushToken: String? = null, var active: Boolean = true,
)

class TokenRec(val userId: Long, val deviceId: Long, val expiresAt: Long)

/** Quem chamou: o usuário e o aparelho do token. */
class Caller(val user: UserRec, val deviceId: Long)

class AccountRec(
    var s: AccountSettings, var password: String,
    var removedAt: Long? = null, var removedBy: Long? = null, var removedWithProject: Boolean = false,
    var icon: ByteArray? = null,
)

class FolderRec(var f: Folder, val accountId: Long)

class ThreadRec(
    val id: Long, var accountId: Long, var subject: String,
    var status: String = "open", var categoryId: Long? = null, var categorySource: String? = null,
    var assignedUserId: Long? = null, var contact: ThreadContact? = null,
    val events: MutableList<ThreadEvent> = mutableListOf(),
    /** Usuário do projeto vinculado à mão (`PUT /threads/{id}/user-link`); [unlinked] desfaz o vínculo por e-mail. */
    var linkedUser: String? = null, var unlinked: Boolean = false,
)

class MsgRec(var m: Message, val threadId: Long, val accountId: Long, val at: Long, val headers: String, var prevFolderId: Long? = null)

class BlobRec(val id: Long, val messageId: Long, val filename: String, val mime: String, val bytes: ByteArray)

class UploadRec(val id: Long, val userId: Long, val filename: String, val mime: String, val size: Long, val sha256: String) {
    var data = ByteArray(0)
    var status = "pending"
}

class OutboxRec(val userId: Long, val req: OutboxRequest, var status: OutboxStatus, val createdAt: Long, var sendAfter: Long? = null, var agentId: Long? = null)

class DraftRec(val userId: Long, var d: Draft)

class LabelRec(var l: MailLabel)

class EventRec(val id: Long, val audience: Set<Long>, val body: JsonObject)

/** Uma conexão WebSocket aberta: o que for publicado para o usuário entra em [out]. */
class WsPeer(val userId: Long, val deviceId: Long) {
    val out = Channel<String>(Channel.UNLIMITED)
}

/**
 * O estado do servidor, todo em memória. Cada rota lê e escreve dentro de [tx], que serializa o acesso.
 * Os ids vêm de uma sequência única para todas as entidades.
 */
class StubState(val settings: StubSettings) {
    private var seq = 1000L
    fun newId(): Long = ++seq
    fun now(): Long = System.currentTimeMillis()

    val users = linkedMapOf<Long, UserRec>()
    val devices = linkedMapOf<Long, DeviceRec>()
    val access = mutableMapOf<String, TokenRec>()
    val refresh = mutableMapOf<String, Long>() // refresh token -> device id
    val accounts = linkedMapOf<Long, AccountRec>()
    val folders = linkedMapOf<Long, FolderRec>()
    val threads = linkedMapOf<Long, ThreadRec>()
    val messages = linkedMapOf<Long, MsgRec>()
    val blobs = linkedMapOf<Long, BlobRec>()
    val uploads = linkedMapOf<Long, UploadRec>()
    val outbox = linkedMapOf<String, OutboxRec>()
    val drafts = linkedMapOf<String, DraftRec>()
    val labels = linkedMapOf<Long, LabelRec>()
    val events = mutableListOf<EventRec>()
    val peers = mutableListOf<WsPeer>()
    // parte administrativa: os registros estão nos arquivos de rotas de cada área
    val projects = linkedMapOf<Long, ProjectRec>()
    val members = mutableListOf<MemberRec>()
    val categories = linkedMapOf<Long, br.com.pritetec.inbox.api.AdminCategory>()
    val templates = linkedMapOf<Long, br.com.pritetec.inbox.api.Template>()
    val signatureModels = linkedMapOf<Long, br.com.pritetec.inbox.api.SignatureModel>()
    val rules = linkedMapOf<Long, RuleRec>()
    val contacts = linkedMapOf<Long, ContactRec>()
    val blocks = linkedMapOf<Long, BlockRec>()
    val spamReports = linkedMapOf<Long, br.com.pritetec.inbox.api.SpamReport>()
    var spamSettings = br.com.pritetec.inbox.api.SpamSettings()
    val unsubscribes = mutableListOf<UnsubRec>()
    val registrations = linkedMapOf<Long, br.com.pritetec.inbox.api.Registration>()
    val replies = linkedMapOf<Long, ReplyRec>()
    val ai = AiRec()
    val agents = linkedMapOf<Long, AgentRec>()
    val uiCommands = linkedMapOf<String, UiRec>()

    fun <T> tx(block: StubState.() -> T): T = synchronized(this) { block() }

    // ---------- usuários e sessões ----------

    fun userByEmail(email: String): UserRec? = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun addUser(name: String, email: String, password: String, superadmin: Boolean, jobTitle: String? = null): UserRec {
        if (userByEmail(email) != null) fail(HttpStatusCode.Conflict, "Já existe um usuário com esse e-mail.", "conflict")
        val u = UserRec(newId(), name, email.trim().lowercase(), password, jobTitle, superadmin, createdAt = isoOf(now()))
        users[u.id] = u
        return u
    }

    /** Emite o par access/refresh de um aparelho; o refresh anterior deixa de valer quando [old] é dado. */
    fun issueTokens(device: DeviceRec, old: String? = null): Pair<String, String> {
        old?.let { refresh.remove(it) }
        val a = "a." + UUID.randomUUID()
        val r = "r." + UUID.randomUUID()
        access[a] = TokenRec(device.userId, device.id, now() + settings.accessTtlSeconds * 1000)
        refresh[r] = device.id
        device.lastSeenAt = isoOf(now())
        return a to r
    }

    /** Desliga um aparelho: some o refresh, os access e as conexões abertas dele (fechadas com 4401). */
    fun dropDevice(device: DeviceRec) {
        device.active = false
        refresh.entries.removeIf { it.value == device.id }
        access.entries.removeIf { it.value.deviceId == device.id }
        peers.filter { it.deviceId == device.id }.forEach { it.out.trySend(CLOSE_EXPIRED) }
    }

    /** Token válido e não vencido, ou null. */
    fun tokenOf(token: String?): TokenRec? {
        val t = access[token ?: return null] ?: return null
        if (t.expiresAt <= now()) return null
        if (users[t.userId]?.disabled != false || devices[t.deviceId]?.active != true) return null
        return t
    }

    // ---------- visibilidade ----------

    fun canSeeAccount(u: UserRec, a: AccountRec): Boolean =
        a.removedAt == null && (a.s.ownerUserId == u.id || a.s.projectId?.let { u.superadmin || isMember(u.id, it) } == true)

    fun account(c: Caller, id: Long): AccountRec = accounts[id]?.takeIf { canSeeAccount(c.user, it) } ?: notFound("Conta")
    fun visibleAccounts(u: UserRec): List<AccountRec> = accounts.values.filter { canSeeAccount(u, it) }
    fun audienceOf(a: AccountRec): Set<Long> = users.values.filter { canSeeAccount(it, a) }.map { it.id }.toSet()
    fun audienceOfThread(t: ThreadRec): Set<Long> = accounts[t.accountId]?.let(::audienceOf).orEmpty()
    fun thread(c: Caller, id: Long): ThreadRec =
        threads[id]?.takeIf { t -> accounts[t.accountId]?.let { canSeeAccount(c.user, it) } == true } ?: notFound("Conversa")
    fun message(c: Caller, id: Long): MsgRec = messages[id]?.also { thread(c, it.threadId) } ?: notFound("Mensagem")
    fun folder(c: Caller, id: Long): FolderRec = folders[id]?.also { account(c, it.accountId) } ?: notFound("Pasta")

    // ---------- eventos ----------

    /** Grava o evento no histórico (`GET /events`) e o entrega às conexões abertas de [audience]. */
    fun emit(type: String, audience: Collection<Long>, fields: JsonObjectBuilder.() -> Unit = {}) {
        val id = newId()
        val body = buildJsonObject { put("type", type); put("event_id", id); fields() }
        events += EventRec(id, audience.toSet(), body)
        val text = body.toString()
        peers.filter { it.userId in audience }.forEach { it.out.trySend(text) }
    }

    fun adminChanged(entity: String, action: String, audience: Collection<Long>, by: Caller?, fields: JsonObjectBuilder.() -> Unit = {}) =
        emit("admin.changed", audience) {
            put("entity", entity); put("action", action); fields()
            if (by != null) putJsonObject("by") { put("user_id", by.user.id); put("device_id", by.deviceId) }
        }

    fun everyone(): Set<Long> = users.keys.toSet()
    fun superadmins(): Set<Long> = users.values.filter { it.superadmin }.map { it.id }.toSet()

    // ---------- caixas ----------

    /** Cria a conta com as pastas padrão de um servidor IMAP. */
    fun addAccount(s: AccountSettings, password: String): AccountRec {
        val a = AccountRec(s, password)
        accounts[s.id] = a
        listOf("INBOX" to "inbox", "Sent" to "sent", "Drafts" to "drafts", "Junk" to "junk", "Trash" to "trash").forEach { (path, use) ->
            val id = newId()
            folders[id] = FolderRec(Folder(id, path, FOLDER_NAMES[use] ?: path, use), s.id)
        }
        return a
    }

    fun foldersOf(accountId: Long): List<FolderRec> = folders.values.filter { it.accountId == accountId }
    fun special(accountId: Long, use: String): FolderRec = foldersOf(accountId).first { it.f.specialUse == use }

    /** A pasta com os contadores do momento. */
    fun folderView(f: FolderRec): Folder {
        val inside = messages.values.filter { it.m.folderId == f.f.id }
        return f.f.copy(unread = inside.count { SEEN !in it.m.flags }, total = inside.size)
    }

    fun threadMessages(threadId: Long): List<MsgRec> = messages.values.filter { it.threadId == threadId }.sortedBy { it.at }

    fun summary(t: ThreadRec): ThreadSummary {
        val msgs = threadMessages(t.id)
        val last = msgs.lastOrNull()
        val people = msgs.flatMap { listOfNotNull(it.m.from) + it.m.to + it.m.cc }.distinctBy { it.address.lowercase() }
        return ThreadSummary(
            id = t.id, accountId = t.accountId, projectId = accounts[t.accountId]?.s?.projectId,
            subject = t.subject, snippet = last?.let { snippetOf(it.m) }.orEmpty(),
            lastMessageAt = last?.m?.date.orEmpty(), messageCount = msgs.size,
            unreadCount = msgs.count { SEEN !in it.m.flags }, hasAttachments = msgs.any { it.m.attachments.isNotEmpty() },
            status = t.status, categoryId = t.categoryId, categorySource = t.categorySource,
            assignedUserId = t.assignedUserId, participants = people, contact = t.contact,
            folderIds = msgs.mapNotNull { it.m.folderId }.distinct(), labelIds = msgs.flatMap { it.m.labelIds }.distinct(),
        )
    }

    fun threadEvent(t: ThreadRec, type: String, by: UserRec?, data: JsonObject? = null) {
        t.events += ThreadEvent(newId(), type, by?.let { EventUser(it.id, it.name) }, data, isoOf(now()))
    }

    fun threadUpdated(t: ThreadRec) = emit("thread.updated", audienceOfThread(t)) {
        put("thread_id", t.id); put("thread", apiJson.encodeToJsonElement(ThreadSummary.serializer(), summary(t)))
    }

    /** Apaga a conversa que ficou sem mensagens. */
    fun dropIfEmpty(t: ThreadRec): Boolean {
        if (messages.values.any { it.threadId == t.id }) return false
        val audience = audienceOfThread(t)
        threads.remove(t.id)
        emit("thread.deleted", audience) { put("thread_id", t.id) }
        return true
    }

    fun deleteMessage(m: MsgRec) {
        messages.remove(m.m.id)
        blobs.values.removeIf { it.messageId == m.m.id }
    }

    /** Grava uma mensagem na pasta dada, com os anexos copiados em blobs novos. */
    fun storeMessage(
        thread: ThreadRec, folder: FolderRec, direction: String, messageId: String, inReplyTo: String?, references: List<String>,
        from: Address, to: List<Address>, cc: List<Address>, bcc: List<Address>, subject: String,
        text: String, html: String?, files: List<Triple<String, String, ByteArray>>, seen: Boolean,
    ): MsgRec {
        val id = newId()
        val at = maxOf(now(), (messages.values.maxOfOrNull { it.at } ?: 0L) + 1)
        val atts = files.map { (name, mime, bytes) ->
            val b = BlobRec(newId(), id, name, mime, bytes)
            blobs[b.id] = b
            AttachmentInfo(b.id, name, mime, bytes.size.toLong())
        }
        val date = isoOf(at)
        val headers = buildString {
            append("Message-ID: $messageId\r\n")
            append("Date: ${java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(at).atZone(java.time.ZoneOffset.UTC))}\r\n")
            append("From: ${fmt(from)}\r\n")
            if (to.isNotEmpty()) append("To: ${to.joinToString(", ", transform = ::fmt)}\r\n")
            if (cc.isNotEmpty()) append("Cc: ${cc.joinToString(", ", transform = ::fmt)}\r\n")
            append("Subject: $subject\r\n")
            inReplyTo?.let { append("In-Reply-To: $it\r\n") }
            if (references.isNotEmpty()) append("References: ${references.joinToString(" ")}\r\n")
            append("MIME-Version: 1.0\r\n")
            append("Content-Type: ${if (atts.isEmpty()) "text/html; charset=utf-8" else "multipart/mixed"}\r\n")
        }
        val m = Message(
            id = id, folderId = folder.f.id, direction = direction, messageId = messageId, inReplyTo = inReplyTo,
            references = references, from = from, to = to, cc = cc, bcc = bcc, subject = subject, date = date,
            flags = if (seen) listOf(SEEN) else emptyList(), bodyText = text, bodyHtml = html ?: textToHtml(text),
            attachments = atts, lang = "pt-BR",
        )
        return MsgRec(m, thread.id, thread.accountId, at, headers).also { messages[id] = it }
    }

    fun newThread(accountId: Long, subject: String): ThreadRec = ThreadRec(newId(), accountId, subject).also { threads[it.id] = it }

    /**
     * Entrega uma mensagem que chegou à conta [target]: entra na conversa que ela responde (In-Reply-To /
     * References) ou na de mesmo assunto com o mesmo correspondente; senão abre uma conversa nova. Remetente
     * bloqueado vai para o lixo eletrônico; as regras da conta rodam em seguida.
     */
    fun deliver(
        target: AccountRec, from: Address, to: List<Address>, cc: List<Address>, subject: String, text: String, html: String?,
        files: List<Triple<String, String, ByteArray>>, messageId: String, inReplyTo: String?, references: List<String>,
    ): MsgRec {
        val accountId = target.s.id
        val refs = (references + listOfNotNull(inReplyTo)).toSet()
        val mine = messages.values.filter { it.accountId == accountId }
        val thread = mine.firstOrNull { it.m.messageId in refs }?.let { threads[it.threadId] }
            ?: mine.sortedByDescending { it.at }.firstOrNull { m ->
                baseSubject(m.m.subject) == baseSubject(subject) &&
                    (listOfNotNull(m.m.from) + m.m.to + m.m.cc).any { it.address.equals(from.address, ignoreCase = true) }
            }?.let { threads[it.threadId] }
            ?: newThread(accountId, subject)
        val blocked = blockedFor(target, from.address)
        val folder = special(accountId, if (blocked) "junk" else "inbox")
        val msg = storeMessage(thread, folder, "in", messageId, inReplyTo, references, from, to, cc, emptyList(), subject, text, html, files, seen = false)
        if (thread.status != "open") thread.status = "open"
        // Remetente que o projeto já guarda como contato: a conversa fica ligada a ele, a confirmar.
        if (thread.contact == null) target.s.projectId?.let { projects[it] }?.people?.firstOrNull { it.email.equals(from.address, true) }
            ?.let { thread.contact = ThreadContact(it.externalId, it.name, it.email, it.ticketCode, pending = true) }
        if (!blocked) applyRulesOnArrival(thread, msg)
        emit("message.new", audienceOf(target)) {
            put("thread_id", thread.id); put("account_id", accountId); put("folder_id", msg.m.folderId)
            put("direction", "in"); put("subject", subject)
            putJsonObject("from") { from.name?.let { put("name", it) }; put("address", from.address) }
        }
        threadUpdated(thread)
        return msg
    }

    /**
     * Envia [req] pela conta dele: grava a cópia em Enviados (na conversa que responde, ou numa nova) e entrega
     * a cópia de cada destinatário que for conta deste servidor. Devolve o status final do envio.
     */
    fun sendMail(by: UserRec?, req: OutboxRequest): OutboxStatus {
        val acct = accounts[req.accountId]?.takeIf { it.removedAt == null } ?: notFound("Conta")
        val replyTo = req.replyToMessageId?.let { messages[it] }
        val thread = replyTo?.takeIf { it.accountId == acct.s.id }?.let { threads[it.threadId] } ?: newThread(acct.s.id, req.subject)
        val files = req.uploadIds.map { id ->
            val u = uploads[id]?.takeIf { it.status == "complete" } ?: invalid("O anexo $id ainda não terminou de subir.")
            Triple(u.filename, u.mime, u.data)
        }
        val from = Address(acct.s.displayName, acct.s.email)
        val msgId = "<${UUID.randomUUID()}@${domainOf(acct.s.email)}>"
        val refs = replyTo?.m?.let { it.references + listOfNotNull(it.messageId) }.orEmpty()
        val sent = storeMessage(
            thread, special(acct.s.id, "sent"), "out", msgId, replyTo?.m?.messageId, refs, from,
            req.to, req.cc, req.bcc, req.subject, req.text, req.html.ifBlank { null }, files, seen = true,
        )
        if (replyTo != null) {
            thread.status = "answered"
            threadEvent(thread, "replied", by, buildJsonObject { put("route", "smtp") })
        }
        recordReply(by, acct, thread, sent)
        emit("message.new", audienceOf(acct)) {
            put("thread_id", thread.id); put("account_id", acct.s.id); put("folder_id", sent.m.folderId)
            put("direction", "out"); put("subject", req.subject)
            putJsonObject("from") { from.name?.let { put("name", it) }; put("address", from.address) }
        }
        threadUpdated(thread)
        val rcpts = (req.to + req.cc + req.bcc).map { it.address.lowercase() }.distinct()
        val local = rcpts.mapNotNull { addr -> accounts.values.firstOrNull { it.removedAt == null && it.s.email.equals(addr, ignoreCase = true) } }
        local.forEach { deliver(it, from, req.to, req.cc, req.subject, req.text, req.html.ifBlank { null }, files, msgId, replyTo?.m?.messageId, refs) }
        val allLocal = local.size == rcpts.size
        return OutboxStatus(
            clientUuid = req.clientUuid, status = "sent", route = "smtp", sentMessageId = msgId, threadId = thread.id,
            deliveryStatus = if (allLocal) "delivered" else "sent",
            deliveryDetail = if (allLocal) "Entregue em ${local.size} caixa(s) deste servidor." else "Entregue ao servidor de saída.",
        )
    }

    companion object {
        const val SEEN = "\\Seen"
        const val CLOSE_EXPIRED = "\u0000close4401"
        val FOLDER_NAMES = mapOf("inbox" to "Entrada", "sent" to "Enviados", "drafts" to "Rascunhos", "junk" to "Spam", "trash" to "Lixeira")

        fun fmt(a: Address) = if (a.name.isNullOrBlank()) a.address else "\"${a.name}\" <${a.address}>"
        fun baseSubject(s: String): String = s.trim().replace(Regex("^((re|res|fw|fwd|enc|ENC)\\s*:\\s*)+", RegexOption.IGNORE_CASE), "").lowercase()
        fun textOf(m: Message): String = m.bodyText ?: m.bodyHtml.orEmpty().replace(Regex("<[^>]*>"), " ")
        fun snippetOf(m: Message): String = textOf(m).replace(Regex("\\s+"), " ").trim().take(140)
        fun textToHtml(text: String): String =
            text.split("\n").joinToString("<br>") { it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") }
    }
}
