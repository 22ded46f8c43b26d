// Stand-in for the backend server: the address book (contacts, suggestions, use counts) and, per thread, the
// project contact and the project user. A project's users are the outside people its mailboxes talk to.
package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.AgendaContact
import br.com.pritetec.inbox.api.ContactDetails
import br.com.pritetec.inbox.api.ContactInput
import br.com.pritetec.inbox.api.ContactPatch
import br.com.pritetec.inbox.api.ContactSuggestion
import br.com.pritetec.inbox.api.ProjectContactInfo
import br.com.pritetec.inbox.api.ProjectField
import br.com.pritetec.inbox.api.ProjectUserProfile
import br.com.pritetec.inbox.api.ProjectUserSection
import br.com.pritetec.inbox.api.ThreadContact
import br.com.pritetec.inbox.api.UserCandidate
import br.com.pritetec.inbox.api.apiJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

/**
 * Keeps an in-memory address book whose entries, each held with the owner's user id, are shown by
 * scope: account contacts follow account visibility, project contacts go to project members and
 * superadmins, and any other scope goes only to the owner. The routes read and change this map
 * inside state.tx, check visibility and the computed canEdit before a change, and send
 * adminChanged to every user who can see the entry. Per thread, the correspondent, the project
 * contact and the project users are recomputed from stored messages on each call. Linking stores
 * only the chosen user id and the unlinked flag on the thread.
 */
class ContactRec(var c: AgendaContact, val ownerUserId: Long)

private fun StubState.contactVisible(u: UserRec, r: ContactRec): Boolean = when (r.c.scope) {
    "account" -> r.c.accountId?.let { accounts[it] }?.let { canSeeAccount(u, it) } == true
    "project" -> r.c.projectId?.let { u.superadmin || isMember(u.id, it) } == true
    else -> r.ownerUserId == u.id
}

private fun StubState.contactView(u: UserRec, r: ContactRec): AgendaContact = r.c.copy(
    scopeLabel = when (r.c.scope) {
        "account" -> r.c.accountId?.let { accounts[it]?.s?.email }.orEmpty()
        "project" -> r.c.projectId?.let { projects[it]?.p?.name }.orEmpty()
        else -> "Pessoal"
    },
    canEdit = r.ownerUserId == u.id || u.superadmin || (r.c.scope == "project" && r.c.projectId?.let { hasPerm(u, it, "organize") } == true),
)

private fun StubState.contactsAudience(r: ContactRec) = users.values.filter { contactVisible(it, r) }.map { it.id }

/** O correspondente de fora da conversa: o remetente da última mensagem recebida. */
private fun StubState.correspondent(t: ThreadRec) =
    threadMessages(t.id).lastOrNull { it.m.direction == "in" }?.m?.from
        ?: threadMessages(t.id).lastOrNull()?.m?.to?.firstOrNull()

private fun userIdOf(email: String) = "u" + sha256Hex(email.lowercase().toByteArray()).take(10)

/** Os usuários do projeto: cada pessoa com quem as caixas do projeto conversaram (fora as próprias caixas). */
private fun StubState.projectUsers(projectId: Long): List<ProjectUserProfile> {
    val own = accounts.values.filter { it.s.projectId == projectId }.map { it.s.email.lowercase() }.toSet()
    val projectAccounts = accounts.values.filter { it.s.projectId == projectId }.map { it.s.id }.toSet()
    val msgs = messages.values.filter { it.accountId in projectAccounts }
    return msgs.flatMap { listOfNotNull(it.m.from) + it.m.to + it.m.cc }
        .filter { it.address.lowercase() !in own }.groupBy { it.address.lowercase() }
        .map { (email, addrs) ->
            val mine = msgs.filter { m -> (listOfNotNull(m.m.from) + m.m.to + m.m.cc).any { it.address.equals(email, true) } }
            val name = addrs.firstNotNullOfOrNull { it.name?.ifBlank { null } } ?: email
            ProjectUserProfile(
                id = userIdOf(email), title = name,
                sections = listOf(ProjectUserSection("Conta", listOf(
                    ProjectField("email", "E-mail", value = JsonPrimitive(email)),
                    ProjectField("threads", "Conversas", "number", JsonPrimitive(mine.map { it.threadId }.distinct().size)),
                    ProjectField("first_seen", "Primeiro contato", "date", JsonPrimitive(isoOf(mine.minOf { it.at }))),
                ))),
                data = buildJsonObject { put("email", email); put("name", name) },
            )
        }
}

private fun StubState.details(c: Caller, t: ThreadRec): ContactDetails {
    val projectId = accounts[t.accountId]?.s?.projectId
    val who = correspondent(t)
    val others = who?.let { w ->
        threads.values.filter { o -> o.id != t.id && accounts[o.accountId]?.let { canSeeAccount(c.user, it) } == true &&
            threadMessages(o.id).any { m -> (listOfNotNull(m.m.from) + m.m.to).any { it.address.equals(w.address, true) } } }
            .map(::summary)
    }.orEmpty()
    if (projectId == null) return ContactDetails(otherThreads = others, notice = "Conversa de uma caixa pessoal: sem dados de projeto.")
    val p = projects.getValue(projectId)
    val contact = p.people.firstOrNull { it.email.equals(who?.address, true) }
    val users = projectUsers(projectId)
    val linked = t.linkedUser?.let { id -> users.firstOrNull { it.id == id } }
    val byEmail = if (linked == null && !t.unlinked) who?.let { w -> users.firstOrNull { it.id == userIdOf(w.address) } } else null
    return ContactDetails(
        contact = contact, user = linked ?: byEmail, userMatch = if (linked != null) "manual" else if (byEmail != null) "email" else null,
        otherThreads = others, userSearch = true, contactCreate = contact == null && who != null,
    )
}

fun Route.contactRoutes(state: StubState) {
    get("/contacts") {
        val c = call.caller(state)
        val q = call.request.queryParameters["q"].orEmpty()
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 500
        val list = state.tx {
            contacts.values.filter { contactVisible(c.user, it) }
                .filter { q.isBlank() || it.c.email.contains(q, true) || it.c.name?.contains(q, true) == true }
                .sortedBy { (it.c.name ?: it.c.email).lowercase() }.take(limit).map { contactView(c.user, it) }
        }
        call.reply(ListSerializer(AgendaContact.serializer()), list)
    }

    get("/contacts/suggest") {
        val c = call.caller(state)
        val q = call.request.queryParameters["q"].orEmpty().trim()
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 8
        val accountId = call.request.queryParameters["account_id"]?.toLongOrNull()
        val list = state.tx {
            fun hit(email: String, name: String?) = q.isBlank() || email.contains(q, true) || name?.contains(q, true) == true
            val agenda = contacts.values.filter { contactVisible(c.user, it) && hit(it.c.email, it.c.name) }
                .sortedByDescending { it.c.useCount }
                .map { ContactSuggestion(it.c.email, it.c.name, "contact", it.c.id, it.c.scope) }
            val seen = visibleAccounts(c.user).filter { accountId == null || it.s.id == accountId }.map { it.s.id }.toSet()
            val recent = messages.values.filter { it.accountId in seen }.sortedByDescending { it.at }
                .flatMap { listOfNotNull(it.m.from) + it.m.to + it.m.cc }.filter { hit(it.address, it.name) }
                .map { ContactSuggestion(it.address.lowercase(), it.name, "recent") }
            (agenda + recent).distinctBy { it.email.lowercase() }.take(limit)
        }
        call.reply(ListSerializer(ContactSuggestion.serializer()), list)
    }

    post("/contacts") {
        val c = call.caller(state)
        val input = call.body(ContactInput.serializer())
        val r = state.tx {
            val email = input.email.trim().lowercase()
            if (!email.contains('@')) invalid("E-mail inválido.")
            when (input.scope) {
                "account" -> account(c, input.accountId ?: invalid("Informe a conta."))
                "project" -> projectFor(c, input.projectId ?: invalid("Informe o projeto."))
            }
            val rec = ContactRec(
                AgendaContact(newId(), input.scope, projectId = input.projectId.takeIf { input.scope == "project" },
                    accountId = input.accountId.takeIf { input.scope == "account" }, email = email, name = input.name, note = input.note),
                c.user.id,
            )
            if (contacts.values.any { it.c.email == email && it.c.scope == rec.c.scope && it.c.projectId == rec.c.projectId &&
                    it.c.accountId == rec.c.accountId && (rec.c.scope == "account" || rec.c.scope == "project" || it.ownerUserId == c.user.id) }) {
                fail(HttpStatusCode.Conflict, "Esse e-mail já está nesses contatos.")
            }
            contacts[rec.c.id] = rec
            adminChanged("contacts", "created", contactsAudience(rec), c) { put("id", rec.c.id) }
            contactView(c.user, rec)
        }
        call.reply(AgendaContact.serializer(), r)
    }

    patch("/contacts/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val p = call.body(ContactPatch.serializer())
        val r = state.tx {
            val rec = contacts[id]?.takeIf { contactVisible(c.user, it) } ?: notFound("Contato")
            if (!contactView(c.user, rec).canEdit) forbidden()
            rec.c = rec.c.copy(email = p.email?.trim()?.lowercase() ?: rec.c.email, name = p.name ?: rec.c.name, note = p.note ?: rec.c.note)
            adminChanged("contacts", "updated", contactsAudience(rec), c) { put("id", id) }
            contactView(c.user, rec)
        }
        call.reply(AgendaContact.serializer(), r)
    }

    delete("/contacts/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        state.tx {
            val rec = contacts[id]?.takeIf { contactVisible(c.user, it) } ?: notFound("Contato")
            if (!contactView(c.user, rec).canEdit) forbidden()
            adminChanged("contacts", "deleted", contactsAudience(rec), c) { put("id", id) }
            contacts.remove(id)
        }
        call.ok()
    }

    post("/contacts/used") {
        val c = call.caller(state)
        val emails = call.jsonBody()["emails"]?.jsonArray?.mapNotNull { it.str()?.lowercase() }.orEmpty().toSet()
        state.tx {
            contacts.values.filter { it.c.email in emails && contactVisible(c.user, it) }
                .forEach { it.c = it.c.copy(useCount = it.c.useCount + 1, lastUsedAt = isoOf(now())) }
        }
        call.ok()
    }

    // ---------- contato e usuário do projeto, por conversa ----------

    get("/threads/{id}/contact") {
        val c = call.caller(state)
        val id = call.idParam()
        call.reply(ContactDetails.serializer(), state.tx { details(c, thread(c, id)) })
    }

    post("/threads/{id}/user-search") {
        val c = call.caller(state)
        val id = call.idParam()
        val q = call.jsonBody()["query"]?.str().orEmpty().trim()
        val r = state.tx {
            val projectId = accounts[thread(c, id).accountId]?.s?.projectId ?: invalid("A conversa não é de um projeto.")
            val items = projectUsers(projectId).filter { u ->
                q.isBlank() || u.title.contains(q, true) || u.data?.get("email")?.str()?.contains(q, true) == true
            }.map { UserCandidate(it.id, it.title, it.data?.get("email")?.str()) }
            buildJsonObject { put("items", apiJson.encodeToJsonElement(ListSerializer(UserCandidate.serializer()), items)) }
        }
        call.respondJsonText(r.toString())
    }

    post("/threads/{id}/user-preview") {
        val c = call.caller(state)
        val id = call.idParam()
        val userId = call.jsonBody()["user_id"]?.str() ?: invalid("Informe o usuário.")
        val profile = state.tx {
            val projectId = accounts[thread(c, id).accountId]?.s?.projectId ?: invalid("A conversa não é de um projeto.")
            projectUsers(projectId).firstOrNull { it.id == userId } ?: notFound("Usuário do projeto")
        }
        call.respondJsonText(buildJsonObject { put("user", apiJson.encodeToJsonElement(ProjectUserProfile.serializer(), profile)) }.toString())
    }

    put("/threads/{id}/user-link") {
        val c = call.caller(state)
        val id = call.idParam()
        val userId = call.jsonBody()["user_id"]?.str()
        val d = state.tx {
            val t = thread(c, id)
            val projectId = accounts[t.accountId]?.s?.projectId ?: invalid("A conversa não é de um projeto.")
            if (userId != null && projectUsers(projectId).none { it.id == userId }) notFound("Usuário do projeto")
            t.linkedUser = userId
            t.unlinked = userId == null
            t.contact = (t.contact ?: ThreadContact()).copy(pending = false)
            threadUpdated(t)
            details(c, t)
        }
        call.reply(ContactDetails.serializer(), d)
    }

    post("/threads/{id}/project-contact") {
        val c = call.caller(state)
        val id = call.idParam()
        val d = state.tx {
            val t = thread(c, id)
            val p = accounts[t.accountId]?.s?.projectId?.let { projectFor(c, it) } ?: invalid("A conversa não é de um projeto.")
            val who = correspondent(t) ?: invalid("A conversa não tem correspondente.")
            val info = p.people.firstOrNull { it.email.equals(who.address, true) } ?: ProjectContactInfo(
                externalId = "c${newId()}", name = who.name, email = who.address.lowercase(),
                ticketCode = "${p.p.slug.uppercase()}-${p.people.size + 1}", status = "open", userId = t.linkedUser, syncedAt = isoOf(now()),
            ).also { p.people += it }
            t.contact = ThreadContact(info.externalId, info.name, info.email, info.ticketCode, pending = false)
            threadEvent(t, "connector", c.user, buildJsonObject { put("action", "contact_create"); put("status", "ok") })
            threadUpdated(t)
            details(c, t)
        }
        call.reply(ContactDetails.serializer(), d)
    }
}
