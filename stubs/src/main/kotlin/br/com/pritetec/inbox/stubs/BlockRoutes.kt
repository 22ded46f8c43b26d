// Stand-in for the backend server: blocked senders (their new mail goes to spam), spam reports and settings,
// and unsubscribe (by e-mail through the stub's own sending, or by opening the sender's page).
package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.BlockInput
import br.com.pritetec.inbox.api.BlockPreview
import br.com.pritetec.inbox.api.BlockRule
import br.com.pritetec.inbox.api.OutboxRequest
import br.com.pritetec.inbox.api.SpamReport
import br.com.pritetec.inbox.api.SpamReportResult
import br.com.pritetec.inbox.api.SpamSettings
import br.com.pritetec.inbox.api.SpamSettingsSave
import br.com.pritetec.inbox.api.SpamhausCount
import br.com.pritetec.inbox.api.UnsubscribeDomain
import br.com.pritetec.inbox.api.UnsubscribeInfo
import br.com.pritetec.inbox.api.UnsubscribeRequest
import br.com.pritetec.inbox.api.UnsubscribeResult
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.net.URI
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.put

class BlockRec(var b: BlockRule, val ownerUserId: Long)

class UnsubRec(val r: UnsubscribeRequest, val domain: String, val userId: Long)

/** As contas que o bloqueio cobre. */
private fun StubState.blockCovers(rec: BlockRec, a: AccountRec): Boolean = when (rec.b.scope) {
    "account" -> rec.b.accountId == a.s.id
    "project" -> rec.b.projectId != null && rec.b.projectId == a.s.projectId
    "server" -> true
    else -> a.s.ownerUserId == rec.ownerUserId
}

private fun senderHit(b: BlockRule, address: String): Boolean = when (b.kind) {
    "domain" -> domainOf(address).let { it == b.value || it.endsWith("." + b.value) }
    else -> address.equals(b.value, ignoreCase = true)
}

/** Remetente bloqueado para a conta? Conta o acerto no bloqueio. */
fun StubState.blockedFor(a: AccountRec, address: String): Boolean {
    val hit = blocks.values.firstOrNull { blockCovers(it, a) && senderHit(it.b, address) } ?: return false
    hit.b = hit.b.copy(hits = hit.b.hits + 1, lastHitAt = isoOf(now()))
    return true
}

private fun StubState.blockVisible(u: UserRec, rec: BlockRec): Boolean = when (rec.b.scope) {
    "account" -> rec.b.accountId?.let { accounts[it] }?.let { canSeeAccount(u, it) } == true
    "project" -> rec.b.projectId?.let { u.superadmin || isMember(u.id, it) } == true
    "server" -> true
    else -> rec.ownerUserId == u.id
}

private fun StubState.canDeleteBlock(u: UserRec, rec: BlockRec) = rec.ownerUserId == u.id || u.superadmin ||
    (rec.b.scope == "project" && rec.b.projectId?.let { hasPerm(u, it, "manage") } == true)

private fun normalize(input: BlockInput): String {
    val v = input.value.trim().lowercase().removePrefix("@")
    if (input.kind == "domain" && !Regex("^[a-z0-9.-]+\\.[a-z]{2,}$").matches(v)) invalid("Domínio inválido: $v")
    if (input.kind == "address" && !v.contains('@')) invalid("Endereço inválido: $v")
    if (input.kind != "domain" && input.kind != "address") invalid("Tipo de bloqueio inválido: ${input.kind}")
    return v
}

/** As conversas da Entrada, nas contas cobertas, cuja última mensagem recebida é do remetente bloqueado. */
private fun StubState.blockedThreads(c: Caller, rec: BlockRec): List<ThreadRec> {
    val covered = visibleAccounts(c.user).filter { blockCovers(rec, it) }.map { it.s.id }.toSet()
    return threads.values.filter { t ->
        t.accountId in covered && threadMessages(t.id).any { m ->
            m.m.direction == "in" && m.m.from?.let { senderHit(rec.b, it.address) } == true && m.m.folderId == special(t.accountId, "inbox").f.id
        }
    }
}

private fun StubState.blockFrom(c: Caller, input: BlockInput): BlockRec {
    val value = normalize(input)
    when (input.scope) {
        "account" -> account(c, input.accountId ?: invalid("Informe a conta."))
        "project" -> projectFor(c, input.projectId ?: invalid("Informe o projeto."), "manage")
        "server" -> c.requireSuperadmin()
    }
    return BlockRec(
        BlockRule(
            id = 0, scope = input.scope, projectId = input.projectId.takeIf { input.scope == "project" },
            projectName = input.projectId?.let { projects[it]?.p?.name }, accountId = input.accountId.takeIf { input.scope == "account" },
            accountEmail = input.accountId?.let { accounts[it]?.s?.email }, kind = input.kind, value = value, note = input.note,
            createdAt = isoOf(now()), createdBy = c.user.name,
        ),
        c.user.id,
    )
}

fun Route.blockRoutes(state: StubState) {
    get("/blocks") {
        val c = call.caller(state)
        val list = state.tx { blocks.values.filter { blockVisible(c.user, it) }.map { it.b.copy(canDelete = canDeleteBlock(c.user, it)) } }
        call.reply(ListSerializer(BlockRule.serializer()), list)
    }

    post("/blocks/preview") {
        val c = call.caller(state)
        val input = call.body(BlockInput.serializer())
        val p = state.tx {
            val rec = blockFrom(c, input)
            val exists = blocks.values.any { it.b.scope == rec.b.scope && it.b.kind == rec.b.kind && it.b.value == rec.b.value &&
                it.b.accountId == rec.b.accountId && it.b.projectId == rec.b.projectId }
            BlockPreview(rec.b.value, blockedThreads(c, rec).size, exists)
        }
        call.reply(BlockPreview.serializer(), p)
    }

    post("/blocks") {
        val c = call.caller(state)
        val input = call.body(BlockInput.serializer())
        val b = state.tx {
            val rec = blockFrom(c, input)
            if (blocks.values.any { it.b.scope == rec.b.scope && it.b.kind == rec.b.kind && it.b.value == rec.b.value &&
                    it.b.accountId == rec.b.accountId && it.b.projectId == rec.b.projectId }) fail(HttpStatusCode.Conflict, "Esse bloqueio já existe.")
            // Com purge_existing, o que já está na Entrada vindo desse remetente vai para o Spam.
            val purged = if (input.purgeExisting == true) blockedThreads(c, rec).onEach { t ->
                val junk = special(t.accountId, "junk").f.id
                threadMessages(t.id).forEach { it.prevFolderId = it.m.folderId; it.m = it.m.copy(folderId = junk) }
                threadUpdated(t)
            }.size else 0
            rec.b = rec.b.copy(id = newId(), purged = purged)
            blocks[rec.b.id] = rec
            rec.b.copy(canDelete = true)
        }
        call.reply(BlockRule.serializer(), b)
    }

    delete("/blocks/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        state.tx {
            val rec = blocks[id]?.takeIf { blockVisible(c.user, it) } ?: notFound("Bloqueio")
            if (!canDeleteBlock(c.user, rec)) forbidden()
            blocks.remove(id)
        }
        call.ok()
    }

    // ---------- spam ----------

    post("/threads/{id}/report-spam") {
        val c = call.caller(state)
        val id = call.idParam()
        val r = state.tx {
            val t = thread(c, id)
            val acct = accounts.getValue(t.accountId)
            val own = accounts.values.map { it.s.email.lowercase() }.toSet()
            var reported = 0; var already = 0; var skipped = 0
            threadMessages(id).filter { it.m.direction == "in" }.forEach { m ->
                val sender = m.m.from?.address?.lowercase()
                when {
                    sender == null || sender in own -> skipped++
                    spamReports.values.any { it.sender == sender && it.accountEmail == acct.s.email } -> already++
                    else -> {
                        val to = (listOf("abuse@" + domainOf(sender)).takeIf { spamSettings.providerAbuse }.orEmpty() + spamSettings.extraRecipients)
                        val rep = SpamReport(newId(), acct.s.email, sender, if (to.isEmpty()) "skipped" else "sent", to, createdAt = isoOf(now()))
                        spamReports[rep.id] = rep
                        reported++
                    }
                }
            }
            SpamReportResult(reported, already, skipped)
        }
        call.reply(SpamReportResult.serializer(), r)
    }

    get("/spam-reports") {
        val c = call.caller(state)
        val list = state.tx {
            val mine = visibleAccounts(c.user).map { it.s.email }.toSet()
            spamReports.values.filter { c.user.superadmin || it.accountEmail in mine }.sortedByDescending { it.id }
        }
        call.reply(ListSerializer(SpamReport.serializer()), list)
    }

    get("/spam-settings") {
        call.caller(state)
        call.reply(SpamSettings.serializer(), state.tx { spamSettings })
    }

    put("/spam-settings") {
        val c = call.caller(state)
        val s = call.body(SpamSettingsSave.serializer())
        val r = state.tx {
            c.requireSuperadmin()
            s.extraRecipients.forEach { if (!it.contains('@')) invalid("Endereço inválido: $it") }
            val key = s.spamhausKey?.ifBlank { null }
            spamSettings = SpamSettings(
                s.providerAbuse, s.extraRecipients.map { it.trim().lowercase() },
                spamhausConfigured = key != null || spamSettings.spamhausConfigured,
                spamhausHint = key?.let { "…" + it.takeLast(4) } ?: spamSettings.spamhausHint,
            )
            spamSettings
        }
        call.reply(SpamSettings.serializer(), r)
    }

    // Quantas mensagens estão no Spam e quantas delas vêm de remetentes já denunciados.
    get("/spam-settings/spamhaus") {
        val c = call.caller(state)
        val r = state.tx {
            val junk = visibleAccounts(c.user).map { special(it.s.id, "junk").f.id }.toSet()
            val inJunk = messages.values.filter { it.m.folderId in junk }
            val reported = spamReports.values.mapNotNull { it.sender }.toSet()
            SpamhausCount(inJunk.size, inJunk.count { it.m.from?.address?.lowercase() in reported })
        }
        call.reply(SpamhausCount.serializer(), r)
    }

    // ---------- descadastro ----------

    get("/messages/{id}/unsubscribe") {
        val c = call.caller(state)
        val id = call.idParam()
        val info = state.tx {
            val m = message(c, id)
            val link = m.m.unsubscribe ?: return@tx UnsubscribeInfo(available = false)
            val mailto = link.mailto
            val (method, target) = if (mailto != null) "mailto" to mailto.removePrefix("mailto:").substringBefore('?') else "http" to link.http.orEmpty()
            val domain = unsubDomain(link.http, link.mailto)
            val before = unsubscribes.filter { it.domain == domain }
            UnsubscribeInfo(true, method, target, domain, link.http?.let(::baseUrl), before.size, before.lastOrNull()?.r?.createdAt)
        }
        call.reply(UnsubscribeInfo.serializer(), info)
    }

    post("/messages/{id}/unsubscribe") {
        val c = call.caller(state)
        val id = call.idParam()
        val r = state.tx {
            val m = message(c, id)
            val link = m.m.unsubscribe ?: invalid("Esta mensagem não traz como se descadastrar.")
            val acct = accounts.getValue(m.accountId)
            val domain = unsubDomain(link.http, link.mailto)
            val count = unsubscribes.count { it.domain == domain } + 1
            // Por e-mail, o pedido sai pela própria conta; por link, a página abre no navegador.
            val mailto = link.mailto
            val (method, status, url) = if (mailto != null) {
                val to = mailto.removePrefix("mailto:")
                val subject = Regex("subject=([^&]*)").find(to)?.groupValues?.get(1)?.let { java.net.URLDecoder.decode(it, "UTF-8") } ?: "unsubscribe"
                sendMail(c.user, OutboxRequest(UUID.randomUUID().toString(), acct.s.id, to = listOf(Address(null, to.substringBefore('?'))),
                    subject = subject, text = "Por favor, removam ${acct.s.email} desta lista."))
                Triple("mailto", "sent", mailto)
            } else Triple("http", "opened", link.http ?: invalid("Esta mensagem não traz como se descadastrar."))
            unsubscribes += UnsubRec(
                UnsubscribeRequest(newId(), isoOf(now()), url, if (method == "http") baseUrl(url) else "", method, status,
                    accountEmail = acct.s.email, sender = m.m.from?.address, userName = c.user.name),
                domain, c.user.id,
            )
            UnsubscribeResult(method, status, openUrl = if (method == "http") url else null, previousCount = count, domain = domain)
        }
        call.reply(UnsubscribeResult.serializer(), r)
    }

    get("/unsubscribes") {
        val c = call.caller(state)
        val list = state.tx {
            unsubscribes.filter { c.user.superadmin || it.userId == c.user.id }.groupBy { it.domain }.map { (d, rs) ->
                UnsubscribeDomain(d, rs.size, rs.last().r.createdAt, rs.map { it.r.baseUrl }.filter { it.isNotBlank() }.distinct(), rs.map { it.r }.reversed())
            }
        }
        call.reply(ListSerializer(UnsubscribeDomain.serializer()), list)
    }
}

private fun baseUrl(url: String): String = runCatching { URI(url).let { "${it.scheme}://${it.host}${it.path}" } }.getOrDefault(url)

private fun unsubDomain(http: String?, mailto: String?): String =
    http?.let { runCatching { URI(it).host }.getOrNull() } ?: mailto?.removePrefix("mailto:")?.substringBefore('?')?.let(::domainOf).orEmpty()
