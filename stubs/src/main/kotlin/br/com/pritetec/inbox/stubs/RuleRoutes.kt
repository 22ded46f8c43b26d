// Stand-in for the backend server: mail rules (filtros) — CRUD, order, preview over the stored threads,
// running a rule for real, and the rules applied to each new incoming message.
package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.IdList
import br.com.pritetec.inbox.api.MailRule
import br.com.pritetec.inbox.api.RuleAction
import br.com.pritetec.inbox.api.RuleCondition
import br.com.pritetec.inbox.api.RuleInput
import br.com.pritetec.inbox.api.RulePreview
import br.com.pritetec.inbox.api.RulePreviewRequest
import br.com.pritetec.inbox.api.RuleRunRequest
import br.com.pritetec.inbox.api.RuleRunResult
import br.com.pritetec.inbox.api.toInput
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

class RuleRec(var r: MailRule, val ownerUserId: Long)

private const val DAY_MS = 24L * 3600 * 1000

/** As contas que a regra alcança: a conta, as do projeto, ou as pessoais do dono. */
private fun StubState.ruleAccounts(r: MailRule, owner: Long): Set<Long> = accounts.values.filter { a ->
    a.removedAt == null && when (r.scope) {
        "account" -> a.s.id == r.accountId
        "project" -> a.s.projectId == r.projectId
        else -> a.s.ownerUserId == owner
    }
}.map { it.s.id }.toSet()

private fun StubState.canEditRule(u: UserRec, r: MailRule, owner: Long): Boolean = when (r.scope) {
    "account" -> r.accountId?.let { accounts[it] }?.let { a -> canSeeAccount(u, a) && (a.s.ownerUserId == u.id || a.s.projectId?.let { hasPerm(u, it, "rules") } == true) } == true
    "project" -> r.projectId?.let { hasPerm(u, it, "rules") } == true
    else -> owner == u.id
}

private fun StubState.ruleVisible(u: UserRec, rec: RuleRec): Boolean = when (rec.r.scope) {
    "account" -> rec.r.accountId?.let { accounts[it] }?.let { canSeeAccount(u, it) } == true
    "project" -> rec.r.projectId?.let { u.superadmin || isMember(u.id, it) } == true
    else -> rec.ownerUserId == u.id
}

private fun valueText(c: RuleCondition): String = (c.value as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content.orEmpty()

/** Uma condição contra uma mensagem; null quando a expressão regular não compila. */
private fun StubState.test(c: RuleCondition, m: MsgRec, t: ThreadRec): Boolean? {
    val v = valueText(c)
    fun text(hay: List<String>): Boolean? = when (c.op) {
        "contains" -> hay.any { it.contains(v, true) }
        "not_contains" -> hay.none { it.contains(v, true) }
        "equals", "is" -> hay.any { it.equals(v, true) }
        "is_not" -> hay.none { it.equals(v, true) }
        "starts_with" -> hay.any { it.startsWith(v, true) }
        "ends_with" -> hay.any { it.endsWith(v, true) }
        "domain" -> hay.any { domainOf(it) == v.lowercase().removePrefix("@") }
        "regex" -> runCatching { Regex(v, RegexOption.IGNORE_CASE) }.getOrNull()?.let { rx -> hay.any { rx.containsMatchIn(it) } }
        "exists" -> hay.any { it.isNotBlank() }
        else -> false
    }
    fun flag(actual: Boolean): Boolean {
        val want = (c.value as? JsonPrimitive)?.booleanOrNull ?: true
        return if (c.op == "is_not") actual != want else actual == want
    }
    return when (c.field) {
        "from" -> text(listOfNotNull(m.m.from?.address, m.m.from?.name))
        "to" -> text((m.m.to + m.m.cc + m.m.bcc).map { it.address })
        "to_visible" -> text((m.m.to + m.m.cc).map { it.address })
        "subject" -> text(listOf(m.m.subject))
        "body" -> text(listOf(StubState.textOf(m.m)))
        "header" -> text(m.headers.lines().filter { it.substringBefore(':').equals(c.name.orEmpty(), true) }.map { it.substringAfter(':').trim() })
        "has_attachment" -> flag(m.m.attachments.isNotEmpty())
        "size" -> {
            val kb = (StubState.textOf(m.m).length + m.m.attachments.sumOf { it.size }) / 1024.0
            val n = (c.value as? JsonPrimitive)?.doubleOrNull ?: 0.0
            if (c.op == "lt") kb < n else kb > n
        }
        "project_verified" -> flag(m.m.wesVerified)
        "project_category" -> if (c.op == "is_not") t.categoryId?.toString() != v else t.categoryId?.toString() == v
        "contact_linked" -> flag(t.contact?.externalId != null || t.linkedUser != null)
        "has_ticket" -> flag(t.contact?.ticketCode != null)
        else -> false
    }
}

/** A regra casa com a mensagem? (null = regex inválida, sem decisão.) */
private fun StubState.matches(r: RuleInput, m: MsgRec, t: ThreadRec): Boolean? {
    val results = r.conditions.map { test(it, m, t) }
    if (results.any { it == null }) return null
    val hit = if (r.conditions.isEmpty()) true else if (r.match == "all") results.all { it == true } else results.any { it == true }
    return hit && r.exceptions.none { test(it, m, t) == true }
}

/** Executa as ações da regra na conversa. */
private fun StubState.apply(name: String, actions: List<RuleAction>, t: ThreadRec) {
    val msgs = threadMessages(t.id)
    fun moveTo(f: Long) = msgs.forEach { if (it.m.folderId != f) { it.prevFolderId = it.m.folderId; it.m = it.m.copy(folderId = f) } }
    actions.forEach { a ->
        when (a.type) {
            "move" -> foldersOf(t.accountId).firstOrNull { it.f.path.equals(a.folderPath, true) }?.let { moveTo(it.f.id) }
            "label" -> a.labelId?.takeIf { it in labels }?.let { l -> msgs.forEach { it.m = it.m.copy(labelIds = (it.m.labelIds + l).distinct()) } }
            "category" -> a.categoryId?.takeIf { it in categories }?.let { setCategory(null, t, it, "rule") }
            "read" -> msgs.forEach { it.m = it.m.copy(flags = (it.m.flags + StubState.SEEN).distinct()) }
            "archive" -> {
                val inbox = special(t.accountId, "inbox").f.id
                val arch = foldersOf(t.accountId).firstOrNull { it.f.path == "Archive" }
                if (arch != null) msgs.filter { it.m.folderId == inbox }.forEach { it.prevFolderId = inbox; it.m = it.m.copy(folderId = arch.f.id) }
                t.status = "archived"
            }
            "trash" -> moveTo(special(t.accountId, "trash").f.id)
            "spam" -> moveTo(special(t.accountId, "junk").f.id)
            "not_spam" -> moveTo(special(t.accountId, "inbox").f.id)
        }
    }
    threadEvent(t, "rule", null, buildJsonObject { put("name", name) })
}

/** Ao chegar uma mensagem, as regras ativas que alcançam a conta rodam em ordem; `stop` encerra. */
fun StubState.applyRulesOnArrival(t: ThreadRec, m: MsgRec) {
    for (rec in rules.values.sortedBy { it.r.position }) {
        val r = rec.r
        if (!r.enabled || t.accountId !in ruleAccounts(r, rec.ownerUserId)) continue
        if (matches(r.toInput(), m, t) != true) continue
        apply(r.name, r.actions, t)
        rec.r = r.copy(hits = r.hits + 1, lastHitAt = isoOf(now()))
        if (r.stop) break
    }
}

/** As conversas que a regra alcança no período e na pasta (padrão: Entrada), com a última mensagem recebida. */
private fun StubState.candidates(r: RuleInput, owner: Long, folderId: Long?, days: Int): List<Pair<ThreadRec, MsgRec>> {
    val scope = ruleAccounts(MailRule(scope = r.scope, accountId = r.accountId, projectId = r.projectId), owner)
    val since = now() - days * DAY_MS
    return threads.values.filter { it.accountId in scope }.mapNotNull { t ->
        val folder = folderId ?: special(t.accountId, "inbox").f.id
        val m = threadMessages(t.id).lastOrNull { it.m.direction == "in" && it.m.folderId == folder && it.at >= since } ?: return@mapNotNull null
        t to m
    }
}

private fun StubState.validate(c: Caller, r: RuleInput, owner: Long) {
    if (r.name.isBlank()) invalid("Dê um nome ao filtro.")
    if (r.actions.isEmpty()) invalid("Escolha ao menos uma ação.")
    when (r.scope) {
        "account" -> account(c, r.accountId ?: invalid("Informe a conta."))
        "project" -> projectFor(c, r.projectId ?: invalid("Informe o projeto."))
    }
    if (!canEditRule(c.user, MailRule(scope = r.scope, accountId = r.accountId, projectId = r.projectId), owner)) forbidden()
}

private fun StubState.ruleView(u: UserRec, rec: RuleRec) = rec.r.copy(canEdit = canEditRule(u, rec.r, rec.ownerUserId))

private fun StubState.rulesChanged(c: Caller, action: String, id: Long, r: MailRule) =
    adminChanged("rules", action, users.values.filter { u -> rules[id]?.let { ruleVisible(u, it) } ?: true }.map { it.id }, c) {
        put("id", id); r.accountId?.let { put("account_id", it) }; r.projectId?.let { put("project_id", it) }
    }

fun Route.ruleRoutes(state: StubState) {
    get("/rules") {
        val c = call.caller(state)
        val list = state.tx { rules.values.filter { ruleVisible(c.user, it) }.sortedBy { it.r.position }.map { ruleView(c.user, it) } }
        call.reply(ListSerializer(MailRule.serializer()), list)
    }

    post("/rules") {
        val c = call.caller(state)
        val input = call.body(RuleInput.serializer())
        val r = state.tx {
            validate(c, input, c.user.id)
            val r = MailRule(
                newId(), input.scope, input.accountId, input.projectId, input.name.trim(), input.enabled,
                (rules.values.maxOfOrNull { it.r.position } ?: -1) + 1, input.match, input.conditions, input.exceptions, input.actions, input.stop,
            )
            rules[r.id] = RuleRec(r, c.user.id)
            rulesChanged(c, "created", r.id, r)
            ruleView(c.user, rules.getValue(r.id))
        }
        call.reply(MailRule.serializer(), r)
    }

    patch("/rules/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val input = call.body(RuleInput.serializer())
        val r = state.tx {
            val rec = rules[id]?.takeIf { ruleVisible(c.user, it) } ?: notFound("Filtro")
            if (!canEditRule(c.user, rec.r, rec.ownerUserId)) forbidden()
            validate(c, input, rec.ownerUserId)
            rec.r = rec.r.copy(
                scope = input.scope, accountId = input.accountId, projectId = input.projectId, name = input.name.trim(), enabled = input.enabled,
                match = input.match, conditions = input.conditions, exceptions = input.exceptions, actions = input.actions, stop = input.stop,
            )
            rulesChanged(c, "updated", id, rec.r)
            ruleView(c.user, rec)
        }
        call.reply(MailRule.serializer(), r)
    }

    delete("/rules/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        state.tx {
            val rec = rules[id]?.takeIf { ruleVisible(c.user, it) } ?: notFound("Filtro")
            if (!canEditRule(c.user, rec.r, rec.ownerUserId)) forbidden()
            rulesChanged(c, "deleted", id, rec.r)
            rules.remove(id)
        }
        call.ok()
    }

    post("/rules/reorder") {
        val c = call.caller(state)
        val ids = call.body(IdList.serializer()).ids
        state.tx {
            ids.forEachIndexed { i, id ->
                val rec = rules[id]?.takeIf { ruleVisible(c.user, it) } ?: notFound("Filtro")
                rec.r = rec.r.copy(position = i)
            }
            adminChanged("rules", "updated", everyone(), c)
        }
        call.ok()
    }

    post("/rules/preview") {
        val c = call.caller(state)
        val req = call.body(RulePreviewRequest.serializer())
        val p = state.tx {
            req.rule.accountId?.let { account(c, it) }
            val found = candidates(req.rule, c.user.id, req.folderId, req.days).map { (t, m) -> t to matches(req.rule, m, t) }
            val hits = found.filter { it.second == true }.map { it.first }
            RulePreview(hits.size, hits.take(20).map(::summary), 0, found.count { it.second == null })
        }
        call.reply(RulePreview.serializer(), p)
    }

    post("/rules/{id}/run") {
        val c = call.caller(state)
        val id = call.idParam()
        val req = call.body(RuleRunRequest.serializer())
        val r = state.tx {
            val rec = rules[id]?.takeIf { ruleVisible(c.user, it) } ?: notFound("Filtro")
            if (!canEditRule(c.user, rec.r, rec.ownerUserId)) forbidden()
            val input = rec.r.toInput()
            val hits = candidates(input, rec.ownerUserId, req.folderId, req.days).filter { (t, m) -> matches(input, m, t) == true }
            hits.forEach { (t, _) -> apply(rec.r.name, rec.r.actions, t); threadUpdated(t) }
            if (hits.isNotEmpty()) rec.r = rec.r.copy(hits = rec.r.hits + hits.size, lastHitAt = isoOf(now()))
            RuleRunResult(hits.size, hits.size)
        }
        call.reply(RuleRunResult.serializer(), r)
    }
}
