// Stand-in for the backend server: thread lists (filters, order, cursor paging), thread detail and changes,
// bulk actions, message extras (headers, labels, translation) and the labels themselves.
package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.AiUsage
import br.com.pritetec.inbox.api.BulkFailure
import br.com.pritetec.inbox.api.BulkResult
import br.com.pritetec.inbox.api.LabelChange
import br.com.pritetec.inbox.api.LabelInput
import br.com.pritetec.inbox.api.LabelPatch
import br.com.pritetec.inbox.api.MailLabel
import br.com.pritetec.inbox.api.MessageLabels
import br.com.pritetec.inbox.api.MessageTranslation
import br.com.pritetec.inbox.api.Page
import br.com.pritetec.inbox.api.RawHeaders
import br.com.pritetec.inbox.api.ThreadContact
import br.com.pritetec.inbox.api.ThreadDetail
import br.com.pritetec.inbox.api.ThreadHistoryResult
import br.com.pritetec.inbox.api.ThreadSummary
import io.ktor.http.Parameters
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** As conversas que a consulta de `GET /threads` pede, já ordenadas. */
fun StubState.listThreads(c: Caller, q: Parameters): List<ThreadSummary> {
    val folder = q["folder"]?.toLongOrNull()
    val view = q["view"] ?: "unified"
    val visible = visibleAccounts(c.user).associateBy { it.s.id }
    val special = folders.values.associate { it.f.id to it.f.specialUse }
    val list = threads.values.filter { it.accountId in visible }.mapNotNull { t ->
        val msgs = threadMessages(t.id)
        if (msgs.isEmpty()) return@mapNotNull null
        val uses = msgs.map { special[it.m.folderId] }
        val inView = when {
            folder != null -> msgs.any { it.m.folderId == folder }
            view == "unified" || view == "unread" -> "inbox" in uses
            view == "unanswered" -> "inbox" in uses && t.status == "open" && msgs.last().m.direction == "in"
            view == "assigned" -> t.assignedUserId == c.user.id
            else -> uses.any { it != "trash" && it != "junk" }
        }
        val s = summary(t)
        val ok = inView &&
            q["account"]?.toLongOrNull()?.let { it == t.accountId } != false &&
            q["project"]?.toLongOrNull()?.let { it == s.projectId } != false &&
            q["category"]?.toLongOrNull()?.let { it == t.categoryId } != false &&
            q["label"]?.toLongOrNull()?.let { it in s.labelIds } != false &&
            q["status"]?.let { it == t.status } != false &&
            (q["unread"] != "1" && view != "unread" || s.unreadCount > 0) &&
            q["q"]?.let { text -> msgs.any { matchesText(it, text) } } != false &&
            q["address"]?.let { a -> s.participants.any { it.address.equals(a.trim(), true) } } != false
        if (ok) s to msgs else null
    }
    val desc = q["order"] != "asc"
    val key: (Pair<ThreadSummary, List<MsgRec>>) -> Comparable<*> = when (q["sort"]) {
        "sender" -> { p -> (p.second.lastOrNull { it.m.direction == "in" }?.m?.from ?: p.first.participants.firstOrNull())?.let { it.name ?: it.address }.orEmpty().lowercase() }
        "subject" -> { p -> StubState.baseSubject(p.first.subject) }
        "size" -> { p -> p.second.sumOf { StubState.textOf(it.m).length + it.m.attachments.sumOf { a -> a.size } } }
        "unread" -> { p -> p.first.unreadCount }
        "attachments" -> { p -> p.first.hasAttachments }
        "status" -> { p -> p.first.status }
        else -> { p -> p.second.last().at }
    }
    val byKey = compareBy(key).let { if (desc) it.reversed() else it }
    val group: ((Pair<ThreadSummary, List<MsgRec>>) -> Comparable<*>)? = when (q["group"]) {
        "unread" -> { p -> if (p.first.unreadCount > 0) 0 else 1 }
        "attachments" -> { p -> if (p.first.hasAttachments) 0 else 1 }
        "status" -> { p -> p.first.status }
        "account" -> { p -> visible[p.first.accountId]?.s?.email.orEmpty() }
        else -> null
    }
    val cmp = (group?.let { compareBy(it).then(byKey) } ?: byKey).thenBy { it.first.id }
    return list.sortedWith(cmp).map { it.first }
}

/** Move as mensagens da conversa para a pasta especial [use] da conta, guardando a de origem. */
private fun StubState.moveThread(t: ThreadRec, to: Long) {
    threadMessages(t.id).forEach { if (it.m.folderId != to) { it.prevFolderId = it.m.folderId; it.m = it.m.copy(folderId = to) } }
}

private fun StubState.setSeen(t: ThreadRec, seen: Boolean) = threadMessages(t.id).forEach {
    it.m = it.m.copy(flags = if (seen) (it.m.flags + StubState.SEEN).distinct() else it.m.flags - StubState.SEEN)
}

/** Arquivar: sai da Entrada para a pasta de arquivo (criada quando falta). */
private fun StubState.archive(c: Caller, t: ThreadRec) {
    val inbox = special(t.accountId, "inbox").f.id
    val arch = foldersOf(t.accountId).firstOrNull { it.f.path == "Archive" } ?: FolderRec(
        br.com.pritetec.inbox.api.Folder(newId(), "Archive", "Arquivo"), t.accountId,
    ).also {
        folders[it.f.id] = it
        emit("account.folders_updated", audienceOfThread(t)) { put("account_id", t.accountId) }
    }
    threadMessages(t.id).filter { it.m.folderId == inbox }.forEach { it.prevFolderId = inbox; it.m = it.m.copy(folderId = arch.f.id) }
    t.status = "archived"
    threadEvent(t, "archived", c.user)
}

/** Uma ação de `POST /threads/bulk` numa conversa. */
private fun StubState.bulkOne(c: Caller, t: ThreadRec, action: String, body: JsonObject) {
    val target = { k: String -> (body[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.longOrNull }
    when (action) {
        "read" -> setSeen(t, true)
        "unread" -> setSeen(t, false)
        "archive" -> archive(c, t)
        "category" -> setCategory(c, t, target("category_id"), "manual")
        "spam" -> moveThread(t, special(t.accountId, "junk").f.id)
        "not_spam" -> moveThread(t, special(t.accountId, "inbox").f.id)
        "trash" -> moveThread(t, special(t.accountId, "trash").f.id)
        "restore" -> threadMessages(t.id).forEach { m ->
            val back = m.prevFolderId?.takeIf { it in folders }
                ?: special(t.accountId, if (m.m.direction == "out") "sent" else "inbox").f.id
            m.prevFolderId = null; m.m = m.m.copy(folderId = back)
            if (t.status == "archived") t.status = "open"
        }
        "delete" -> threadMessages(t.id).forEach(::deleteMessage)
        "move" -> {
            val f = target("folder_id")?.let { folders[it] }?.takeIf { it.accountId == t.accountId } ?: notFound("Pasta")
            moveThread(t, f.f.id)
        }
        "label_add", "label_remove" -> {
            val l = target("label_id")?.let { labels[it] } ?: notFound("Etiqueta")
            threadMessages(t.id).forEach { m ->
                m.m = m.m.copy(labelIds = if (action == "label_add") (m.m.labelIds + l.l.id).distinct() else m.m.labelIds - l.l.id)
            }
        }
        else -> invalid("Ação desconhecida: $action")
    }
}

fun StubState.setCategory(c: Caller?, t: ThreadRec, id: Long?, source: String?) {
    val cat = id?.let { categories[it] ?: notFound("Assunto") }
    t.categoryId = id
    t.categorySource = if (id == null) null else source
    threadEvent(t, "category", c?.user, buildJsonObject { put("name", cat?.name); put("source", t.categorySource) })
}

fun StubState.labelVisible(u: UserRec, l: MailLabel): Boolean = when (l.scope) {
    "account" -> l.accountId?.let { accounts[it] }?.let { canSeeAccount(u, it) } == true
    "project" -> l.projectId?.let { u.superadmin || isMember(u.id, it) } == true
    else -> l.ownerUserId == u.id
}

private fun StubState.labelView(u: UserRec, l: MailLabel) = l.copy(
    canEdit = l.ownerUserId == u.id || u.superadmin || (l.scope == "project" && l.projectId?.let { hasPerm(u, it, "manage") } == true),
)

private fun StubState.labelsChanged(l: MailLabel) =
    emit("labels.changed", users.values.filter { labelVisible(it, l) }.map { it.id })

fun Route.threadRoutes(state: StubState) {
    get("/threads") {
        val c = call.caller(state)
        val q = call.request.queryParameters
        val page = state.tx {
            val all = listThreads(c, q)
            val from = q["cursor"]?.toIntOrNull() ?: 0
            val limit = (q["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 500)
            val items = all.drop(from).take(limit)
            Page(items, (from + limit).takeIf { it < all.size }?.toString())
        }
        call.reply(Page.serializer(ThreadSummary.serializer()), page)
    }

    get("/threads/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val d = state.tx {
            val t = thread(c, id)
            ThreadDetail(summary(t), threadMessages(id).map { it.m }, t.events.toList())
        }
        call.reply(ThreadDetail.serializer(), d)
    }

    patch("/threads/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val p = call.jsonBody()
        val s = state.tx {
            val t = thread(c, id)
            (p["read"] as? JsonPrimitive)?.booleanOrNull?.let { setSeen(t, it) }
            p["status"]?.str()?.let { st ->
                if (st == "archived") archive(c, t) else if (st != t.status) {
                    t.status = st; threadEvent(t, "status", c.user, buildJsonObject { put("status", st) })
                }
            }
            if ("category_id" in p) setCategory(c, t, p["category_id"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.long, p["category_source"]?.str() ?: "manual")
            if ("assigned_user_id" in p) {
                val uid = p["assigned_user_id"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.long
                val who = uid?.let { users[it] ?: notFound("Usuário") }
                t.assignedUserId = uid
                threadEvent(t, "assigned", c.user, buildJsonObject { put("user_name", who?.name) })
            }
            // Confirmar tira o "a confirmar"; rejeitar desfaz o vínculo provável.
            when ((p["confirm_contact"] as? JsonPrimitive)?.booleanOrNull) {
                true -> t.contact = (t.contact ?: ThreadContact()).copy(pending = false)
                false -> t.contact = null
                null -> {}
            }
            threadUpdated(t)
            summary(t)
        }
        call.reply(ThreadSummary.serializer(), s)
    }

    post("/threads/bulk") {
        val c = call.caller(state)
        val body = call.jsonBody()
        val ids = body["ids"]?.jsonArray?.map { it.jsonPrimitive.long }.orEmpty()
        val action = body["action"]?.str() ?: invalid("Informe a ação.")
        val r = state.tx {
            val done = mutableListOf<Long>()
            val failed = mutableListOf<BulkFailure>()
            ids.forEach { id ->
                try {
                    val t = thread(c, id)
                    bulkOne(c, t, action, body)
                    if (!dropIfEmpty(t)) threadUpdated(t)
                    done += id
                } catch (e: StubError) {
                    failed += BulkFailure(id, e.code ?: "invalid", e.message)
                }
            }
            BulkResult(done, failed)
        }
        call.reply(BulkResult.serializer(), r)
    }

    // O histórico inteiro da conversa já está guardado.
    post("/threads/{id}/older") {
        val c = call.caller(state)
        val id = call.idParam()
        state.tx { thread(c, id) }
        call.reply(ThreadHistoryResult.serializer(), ThreadHistoryResult(0, true))
    }

    get("/messages/{id}/headers") {
        val c = call.caller(state)
        val id = call.idParam()
        call.reply(RawHeaders.serializer(), RawHeaders(state.tx { message(c, id).headers }))
    }

    patch("/messages/{id}/labels") {
        val c = call.caller(state)
        val id = call.idParam()
        val change = call.body(LabelChange.serializer())
        val r = state.tx {
            val m = message(c, id)
            (change.add + change.remove).forEach { l -> labels[l]?.takeIf { labelVisible(c.user, it.l) } ?: notFound("Etiqueta") }
            m.m = m.m.copy(labelIds = (m.m.labelIds + change.add).distinct() - change.remove.toSet())
            threadUpdated(threads.getValue(m.threadId))
            MessageLabels(m.m.labelIds)
        }
        call.reply(MessageLabels.serializer(), r)
    }

    // Tradução stand-in: o texto da mensagem marcado com o idioma de destino, com o uso registrado.
    post("/messages/{id}/translate") {
        val c = call.caller(state)
        val id = call.idParam()
        val to = call.jsonBody()["to"]?.str() ?: invalid("Informe o idioma.")
        val r = state.tx {
            val m = message(c, id).m
            val started = System.nanoTime()
            val text = StubState.textOf(m)
            val usage = recordAi(c, accounts[m.let { messages.getValue(id).accountId }]?.s?.projectId, "translate", text.length, text.length)
            val mark = "[$to]"
            MessageTranslation(
                status = "translated", sourceLang = m.lang ?: "pt-BR", targetLang = to, subject = "$mark ${m.subject}",
                bodyText = text.lines().joinToString("\n") { if (it.isBlank()) it else "$mark $it" },
                bodyHtml = text.lines().joinToString("<br>") { if (it.isBlank()) it else "$mark ${it.replace("<", "&lt;")}" },
                usage = usage.copy(durationMs = (System.nanoTime() - started) / 1_000_000),
            )
        }
        call.reply(MessageTranslation.serializer(), r)
    }

    // ---------- etiquetas ----------

    get("/labels") {
        val c = call.caller(state)
        val list = state.tx { labels.values.map { it.l }.filter { labelVisible(c.user, it) }.sortedBy { it.position }.map { labelView(c.user, it) } }
        call.reply(ListSerializer(MailLabel.serializer()), list)
    }

    post("/labels") {
        val c = call.caller(state)
        val input = call.body(LabelInput.serializer())
        val l = state.tx {
            if (input.name.isBlank()) invalid("Informe o nome da etiqueta.")
            when (input.scope) {
                "account" -> account(c, input.accountId ?: invalid("Informe a conta."))
                "project" -> projectFor(c, input.projectId ?: invalid("Informe o projeto."), "organize")
            }
            val label = MailLabel(
                id = newId(), scope = input.scope, projectId = input.projectId.takeIf { input.scope == "project" },
                accountId = input.accountId.takeIf { input.scope == "account" }, ownerUserId = c.user.id,
                name = input.name.trim(), color = input.color, position = labels.size,
            )
            labels[label.id] = LabelRec(label)
            labelsChanged(label)
            labelView(c.user, label)
        }
        call.reply(MailLabel.serializer(), l)
    }

    patch("/labels/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val p = call.body(LabelPatch.serializer())
        val l = state.tx {
            val rec = labels[id]?.takeIf { labelVisible(c.user, it.l) } ?: notFound("Etiqueta")
            if (!labelView(c.user, rec.l).canEdit) forbidden()
            rec.l = rec.l.copy(name = p.name?.trim() ?: rec.l.name, color = p.color ?: rec.l.color, position = p.position ?: rec.l.position)
            labelsChanged(rec.l)
            labelView(c.user, rec.l)
        }
        call.reply(MailLabel.serializer(), l)
    }

    delete("/labels/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        state.tx {
            val rec = labels[id]?.takeIf { labelVisible(c.user, it.l) } ?: notFound("Etiqueta")
            if (!labelView(c.user, rec.l).canEdit) forbidden()
            labelsChanged(rec.l)
            labels.remove(id)
            messages.values.filter { id in it.m.labelIds }.onEach { it.m = it.m.copy(labelIds = it.m.labelIds - id) }
                .map { it.threadId }.distinct().mapNotNull { threads[it] }.forEach(::threadUpdated)
        }
        call.ok()
    }
}

/** O uso de IA de uma chamada stand-in: custo calculado pelo tamanho do que entrou e saiu. */
fun usageOf(model: String, inChars: Int, outChars: Int, ms: Long): AiUsage {
    val usd = (inChars / 4) * 0.000003 + (outChars / 4) * 0.000015
    return AiUsage(model, usd, usd * 5.0, ms)
}
