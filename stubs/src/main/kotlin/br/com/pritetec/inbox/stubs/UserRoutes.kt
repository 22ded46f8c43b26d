// Stand-in for the backend server: users (superadmin), the audit of team replies, and project registrations
// (onboarding requests sent by a project's kit, approved or rejected by a superadmin).
package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.AccountSettings
import br.com.pritetec.inbox.api.AdminUser
import br.com.pritetec.inbox.api.AuditPage
import br.com.pritetec.inbox.api.AuditRef
import br.com.pritetec.inbox.api.AuditReply
import br.com.pritetec.inbox.api.AuditUser
import br.com.pritetec.inbox.api.Membership
import br.com.pritetec.inbox.api.PersonalAccountRef
import br.com.pritetec.inbox.api.Registration
import br.com.pritetec.inbox.api.RegistrationApproval
import br.com.pritetec.inbox.api.RegistrationApproved
import br.com.pritetec.inbox.api.RegistrationSuggestion
import br.com.pritetec.inbox.api.UserCreate
import br.com.pritetec.inbox.api.UserPatch
import br.com.pritetec.inbox.data.Perm
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

class ReplyRec(val reply: AuditReply, val projectId: Long, val userId: Long)

private const val AUDIT_PAGE = 50

/** Guarda para a auditoria cada resposta enviada por uma caixa de projeto. */
fun StubState.recordReply(by: UserRec?, acct: AccountRec, t: ThreadRec, sent: MsgRec) {
    val projectId = acct.s.projectId ?: return
    val u = by ?: return
    val p = projects[projectId] ?: return
    val r = AuditReply(
        id = newId(), user = AuditRef(u.id, u.name), accountEmail = acct.s.email, project = AuditRef(p.p.id, p.p.name),
        threadId = t.id, status = "sent", deliveryStatus = "sent", sentAt = sent.m.date,
        to = (sent.m.to + sent.m.cc).map { it.address }, subject = sent.m.subject, preview = StubState.snippetOf(sent.m),
        html = sent.m.bodyHtml, text = sent.m.bodyText,
    )
    replies[r.id] = ReplyRec(r, projectId, u.id)
}

private fun StubState.adminUser(u: UserRec) = AdminUser(
    u.id, u.name, u.email, u.jobTitle, u.superadmin, u.canAddPersonal, u.disabled, u.createdAt, u.lastSeenAt,
    members.filter { it.userId == u.id }.map { Membership(it.projectId, it.role, projects[it.projectId]?.p?.name, it.permissions ?: Perm.PRESETS[it.role], it.permissions != null) },
    accounts.values.filter { it.s.ownerUserId == u.id && it.removedAt == null }.map { PersonalAccountRef(it.s.id, it.s.email, it.s.displayName) },
)

private fun StubState.setMemberships(u: UserRec, list: List<Membership>) {
    list.forEach { projects[it.projectId]?.takeIf { p -> p.removedAt == null } ?: notFound("Projeto ${it.projectId}") }
    members.removeIf { it.userId == u.id }
    list.forEach { members += MemberRec(it.projectId, u.id, it.role, it.permissions?.takeIf { _ -> it.custom || it.role !in Perm.PRESETS }?.let(Perm::withImplied)) }
}

/** Cria (ou atualiza) um pedido de cadastro vindo do kit de um projeto. */
private fun StubState.register(body: kotlinx.serialization.json.JsonObject, ip: String?): Registration {
    val slug = body["slug"]?.str()?.trim()?.lowercase() ?: invalid("Informe o slug.")
    val name = body["name"]?.str()?.trim() ?: invalid("Informe o nome.")
    val mailbox = body["mailbox_email"]?.str()?.trim()?.lowercase() ?: invalid("Informe o e-mail da caixa.")
    val project = projects.values.firstOrNull { it.p.slug == slug }
    val account = accounts.values.firstOrNull { it.s.email.equals(mailbox, true) }
    val kind = when {
        project == null -> "new"
        project.removedAt != null -> "restore"
        account == null || account.s.projectId != project.p.id -> "account"
        else -> "update"
    }
    val host = domainOf(mailbox)
    val reg = Registration(
        id = registrations.values.firstOrNull { it.slug == slug && it.mailboxEmail == mailbox && it.status == "pending" }?.id ?: newId(),
        kind = kind, projectId = project?.p?.id, slug = slug, name = name, domain = body["domain"]?.str(),
        wesmailerNamecode = body["wesmailer_namecode"]?.str(), mailboxEmail = mailbox, replyName = body["reply_name"]?.str(),
        kitVersion = body["kit_version"]?.str(), sourceIp = ip, createdAt = isoOf(now()),
        suggestion = RegistrationSuggestion(account?.s?.id, account?.s?.imapHost ?: "imap.$host", account?.s?.imapPort ?: 993, true,
            account?.s?.smtpHost ?: "smtp.$host", account?.s?.smtpPort ?: 465, true, account?.s?.username ?: mailbox),
    )
    registrations[reg.id] = reg
    emit("registration.created", superadmins()) { put("registration_id", reg.id); put("slug", slug); put("name", name); put("kind", kind) }
    return reg
}

private fun StubState.approve(c: Caller, reg: Registration, a: RegistrationApproval): RegistrationApproved {
    var restored = false
    val project = when (reg.kind) {
        "new" -> createProject(c, reg.slug, reg.name, reg.domain.orEmpty(), null, null, reg.kitVersion)
        else -> projects.values.first { it.p.slug == reg.slug }.also { p ->
            if (p.removedAt != null) { p.removedAt = null; p.removedBy = null; restored = true }
            p.p = p.p.copy(name = reg.name, domain = reg.domain ?: p.p.domain, connectorVersion = reg.kitVersion ?: p.p.connectorVersion)
        }
    }
    val pid = project.p.id
    val account = if (a.accountId != null) {
        accounts[a.accountId]?.also {
            it.removedAt = null; it.removedWithProject = false
            it.s = it.s.copy(projectId = pid, ownerUserId = null)
        } ?: notFound("Conta")
    } else {
        val sug = reg.suggestion
        val password = a.password ?: invalid("Informe a senha da caixa ${reg.mailboxEmail}.")
        val host = a.imapHost ?: sug.imapHost
        val port = a.imapPort ?: sug.imapPort
        val user = a.username ?: sug.username
        imapCheck(host, port, user, password)?.let { invalid("O login IMAP falhou: $it") }
        accounts.values.firstOrNull { it.removedAt == null && it.s.email.equals(reg.mailboxEmail, true) && it.s.id != a.replaceAccountId }
            ?.let { fail(HttpStatusCode.Conflict, "Já existe uma conta com esse e-mail.") }
        a.replaceAccountId?.let { accounts[it]?.apply { removedAt = now(); removedBy = c.user.id } }
        addAccount(
            AccountSettings(
                id = newId(), email = reg.mailboxEmail, displayName = reg.replyName ?: reg.name, projectId = pid, imapHost = host, imapPort = port,
                imapTls = a.imapTls ?: sug.imapTls, smtpHost = a.smtpHost ?: sug.smtpHost, smtpPort = sug.smtpPort, smtpTls = sug.smtpTls,
                username = user, lastSyncAt = isoOf(now()), syncState = "ok",
            ),
            password,
        )
    }
    registrations[reg.id] = reg.copy(status = "active", projectId = pid)
    adminChanged("projects", "updated", projectAudience(pid), c) { put("id", pid) }
    adminChanged("accounts", "created", audienceOf(account) + superadmins(), c) { put("id", account.s.id); put("project_id", pid) }
    return RegistrationApproved("active", pid, account.s.id, restored)
}

fun Route.userRoutes(state: StubState) {
    get("/users") {
        val c = call.caller(state)
        call.reply(ListSerializer(AdminUser.serializer()), state.tx { c.requireSuperadmin(); users.values.map { adminUser(it) } })
    }

    post("/users") {
        val c = call.caller(state)
        val input = call.body(UserCreate.serializer())
        val u = state.tx {
            c.requireSuperadmin()
            if (input.name.isBlank() || !input.email.contains('@')) invalid("Informe o nome e um e-mail válido.")
            if (input.password.length < 8) invalid("A senha precisa de pelo menos 8 caracteres.")
            val u = addUser(input.name.trim(), input.email, input.password, input.isSuperadmin, input.jobTitle)
            u.canAddPersonal = input.canAddPersonalAccounts == true
            setMemberships(u, input.projects)
            adminChanged("users", "created", superadmins(), c) { put("id", u.id) }
            adminUser(u)
        }
        call.reply(AdminUser.serializer(), u)
    }

    patch("/users/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val p = call.body(UserPatch.serializer())
        val u = state.tx {
            c.requireSuperadmin()
            val u = users[id] ?: notFound("Usuário")
            p.email?.let { e -> userByEmail(e)?.takeIf { it.id != id }?.let { fail(HttpStatusCode.Conflict, "Já existe um usuário com esse e-mail.") }; u.email = e.trim().lowercase() }
            p.name?.let { u.name = it.trim() }
            p.password?.let { if (it.length < 8) invalid("A senha precisa de pelo menos 8 caracteres."); u.password = it }
            p.jobTitle?.let { u.jobTitle = it.ifBlank { null } }
            p.isSuperadmin?.let { u.superadmin = it }
            p.canAddPersonalAccounts?.let { u.canAddPersonal = it }
            p.disabled?.let { off ->
                if (off && id == c.user.id) invalid("Você não pode desativar a si mesmo.")
                u.disabled = off
                if (off) devices.values.filter { it.userId == id && it.active }.forEach(::dropDevice)
            }
            adminChanged("users", "updated", superadmins() + id, c) { put("id", id) }
            adminUser(u)
        }
        call.reply(AdminUser.serializer(), u)
    }

    put("/users/{id}/projects") {
        val c = call.caller(state)
        val id = call.idParam()
        val list = call.jsonBody()["projects"]?.jsonArray?.map { br.com.pritetec.inbox.api.apiJson.decodeFromJsonElement(Membership.serializer(), it) }.orEmpty()
        val u = state.tx {
            c.requireSuperadmin()
            val u = users[id] ?: notFound("Usuário")
            setMemberships(u, list)
            adminChanged("users", "updated", superadmins() + id, c) { put("id", id) }
            adminChanged("accounts", "updated", setOf(id), c)
            adminUser(u)
        }
        call.reply(AdminUser.serializer(), u)
    }

    // ---------- auditoria das respostas ----------

    get("/audit/replies") {
        val c = call.caller(state)
        val q = call.request.queryParameters
        val page = state.tx {
            val allowed = replies.values.filter { c.user.superadmin || hasPerm(c.user, it.projectId, "manage") }
            val scoped = allowed.filter { r -> q["project"]?.toLongOrNull()?.let { it == r.projectId } != false }
            val filtered = scoped.filter { r -> q["user"]?.toLongOrNull()?.let { it == r.userId } != false }
                .filter { r -> q["before"]?.toLongOrNull()?.let { r.reply.id < it } != false }.sortedByDescending { it.reply.id }
            val items = filtered.take(AUDIT_PAGE)
            AuditPage(
                items.map { it.reply.copy(html = null, text = null) },
                scoped.groupBy { it.userId }.map { (uid, rs) -> AuditUser(uid, users[uid]?.name.orEmpty(), rs.size) },
                if (filtered.size > AUDIT_PAGE) items.last().reply.id else null,
            )
        }
        call.reply(AuditPage.serializer(), page)
    }

    get("/audit/replies/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val r = state.tx {
            replies[id]?.takeIf { c.user.superadmin || hasPerm(c.user, it.projectId, "manage") }?.reply ?: notFound("Resposta")
        }
        call.reply(AuditReply.serializer(), r)
    }

    // ---------- cadastros ----------

    // O kit instalado no site do projeto pede o cadastro (sem usuário logado): vira um pedido pendente.
    post("/registrations") {
        val body = call.jsonBody()
        val ip = call.request.local.remoteAddress
        call.reply(Registration.serializer(), state.tx { register(body, ip) })
    }

    get("/admin/registrations") {
        val c = call.caller(state)
        call.reply(ListSerializer(Registration.serializer()), state.tx { c.requireSuperadmin(); registrations.values.filter { it.status == "pending" } })
    }

    post("/admin/registrations/{id}/approve") {
        val c = call.caller(state)
        val id = call.idParam()
        val a = call.body(RegistrationApproval.serializer())
        val r = state.tx {
            c.requireSuperadmin()
            val reg = registrations[id]?.takeIf { it.status == "pending" } ?: notFound("Cadastro pendente")
            approve(c, reg, a)
        }
        call.reply(RegistrationApproved.serializer(), r)
    }

    post("/admin/registrations/{id}/reject") {
        val c = call.caller(state)
        val id = call.idParam()
        call.jsonBody()
        state.tx {
            c.requireSuperadmin()
            val reg = registrations[id]?.takeIf { it.status == "pending" } ?: notFound("Cadastro pendente")
            registrations[id] = reg.copy(status = "rejected")
        }
        call.respondJsonText(buildJsonObject { put("status", "rejected") }.toString())
    }
}
