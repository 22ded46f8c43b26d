// Stand-in for the backend server: projects (user and admin views), their members and permissions, icons,
// the connector test, removal/restore, and the categories (assuntos) of each project.
package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.AdminCategory
import br.com.pritetec.inbox.api.AdminProject
import br.com.pritetec.inbox.api.CategoryCreateRequest
import br.com.pritetec.inbox.api.ConnectorTestResult
import br.com.pritetec.inbox.api.MemberInput
import br.com.pritetec.inbox.api.Project
import br.com.pritetec.inbox.api.ProjectCreateRequest
import br.com.pritetec.inbox.api.ProjectCreated
import br.com.pritetec.inbox.api.ProjectMember
import br.com.pritetec.inbox.api.ProjectRemoved
import br.com.pritetec.inbox.api.RemovedProject
import br.com.pritetec.inbox.api.RemovedProjectAccount
import br.com.pritetec.inbox.api.UserRef
import br.com.pritetec.inbox.data.Perm
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

private const val PURGE_MS = 30L * 24 * 3600 * 1000

class ProjectRec(
    var p: AdminProject, var secret: String, var path: String,
    var removedAt: Long? = null, var removedBy: Long? = null, var wesmailerToken: String? = null, var icon: ByteArray? = null,
    /** Contatos que o projeto guarda (criados a partir das conversas). */
    val people: MutableList<br.com.pritetec.inbox.api.ProjectContactInfo> = mutableListOf(),
)

class MemberRec(val projectId: Long, val userId: Long, var role: String, var permissions: List<String>?)

fun StubState.isMember(userId: Long, projectId: Long): Boolean = members.any { it.userId == userId && it.projectId == projectId }

fun StubState.permsOf(u: UserRec, projectId: Long): List<String> =
    if (u.superadmin) Perm.ALL
    else members.firstOrNull { it.userId == u.id && it.projectId == projectId }?.let { it.permissions ?: Perm.PRESETS[it.role] }.orEmpty()

fun StubState.hasPerm(u: UserRec, projectId: Long, perm: String): Boolean = perm in permsOf(u, projectId)

/** O projeto ativo que o usuário vê; com [perm], exige também a permissão. */
fun StubState.projectFor(c: Caller, id: Long, perm: String? = null): ProjectRec {
    val p = projects[id]?.takeIf { it.removedAt == null && (c.user.superadmin || isMember(c.user.id, id)) } ?: notFound("Projeto")
    if (perm != null && !hasPerm(c.user, id, perm)) forbidden()
    return p
}

fun StubState.projectAudience(id: Long): Set<Long> = members.filter { it.projectId == id }.map { it.userId }.toSet() + superadmins()

/** As permissões guardadas do membro: só quando não são as do modelo do papel (então é personalizado). */
private fun memberPerms(role: String, perms: List<String>?): List<String>? =
    perms?.let(Perm::withImplied)?.takeIf { it.toSet() != Perm.PRESETS[role].orEmpty().toSet() }

private fun StubState.memberView(m: MemberRec): ProjectMember {
    val u = users.getValue(m.userId)
    return ProjectMember(u.id, u.name, u.email, u.disabled, m.role, m.permissions != null, m.permissions ?: Perm.PRESETS[m.role].orEmpty())
}

private fun StubState.userProject(u: UserRec, r: ProjectRec): Project {
    val m = members.firstOrNull { it.userId == u.id && it.projectId == r.p.id }
    return Project(
        id = r.p.id, slug = r.p.slug, name = r.p.name, domain = r.p.domain,
        role = if (u.superadmin) "admin" else m?.role ?: "leitura", permissions = if (u.superadmin) Perm.ALL else m?.permissions,
        features = r.p.features, signatureTemplate = r.p.signatureTemplate, icon = r.p.icon, color = r.p.color,
        iconSource = r.p.iconSource, iconImageHash = r.p.iconImageHash,
    )
}

/** Cria o projeto com o segredo e o caminho do conector; [creator] vira administrador dele. */
fun StubState.createProject(creator: Caller, slug: String, name: String, domain: String, secret: String?, path: String?, kitVersion: String? = null): ProjectRec {
    if (!Regex("^[a-z0-9][a-z0-9-]{0,62}$").matches(slug)) invalid("Slug inválido: use letras minúsculas, números e hífen.")
    if (name.isBlank()) invalid("Informe o nome do projeto.")
    if (projects.values.any { it.p.slug == slug }) fail(HttpStatusCode.Conflict, "Já existe um projeto com esse slug.")
    val r = ProjectRec(
        AdminProject(newId(), slug, name.trim(), domain.trim().lowercase(), connectorVersion = kitVersion),
        secret?.ifBlank { null } ?: UUID.randomUUID().toString().replace("-", ""), path?.ifBlank { null } ?: "/wes-inbox",
    )
    projects[r.p.id] = r
    members += MemberRec(r.p.id, creator.user.id, "admin", null)
    adminChanged("projects", "created", projectAudience(r.p.id), creator) { put("id", r.p.id) }
    return r
}

private fun StubState.patchProject(r: ProjectRec, p: JsonObject) {
    fun str(k: String) = (p[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    val a = r.p
    if ("wesmailer_namecode" in p) {
        val code = str("wesmailer_namecode")
        r.wesmailerToken = if (code == null) null else str("wesmailer_token") ?: r.wesmailerToken
    }
    r.p = a.copy(
        name = str("name")?.trim() ?: a.name, domain = str("domain")?.lowercase() ?: a.domain,
        active = (p["active"] as? JsonPrimitive)?.booleanOrNull ?: a.active,
        wesmailerNamecode = if ("wesmailer_namecode" in p) str("wesmailer_namecode") else a.wesmailerNamecode,
        tone = if ("tone" in p) str("tone") else a.tone, signatureHtml = if ("signature_html" in p) str("signature_html") else a.signatureHtml,
        signatureTemplate = if ("signature_template" in p) str("signature_template") else a.signatureTemplate,
        icon = if ("icon" in p) str("icon") else a.icon, color = if ("color" in p) str("color") else a.color,
        iconSource = if ("icon_source" in p) str("icon_source") else a.iconSource, iconUrl = if ("icon_url" in p) str("icon_url") else a.iconUrl,
    )
    r.p = r.p.copy(wesmailerConfigured = r.p.wesmailerNamecode != null && r.wesmailerToken != null)
    // O servidor baixa a imagem do endereço novo uma vez; aqui, sem rede, ela sai do próprio endereço.
    str("icon_url")?.takeIf { it != a.iconUrl }?.let { url ->
        r.icon = iconFor(url)
        r.p = r.p.copy(iconImageHash = sha256Hex(r.icon!!).take(16), iconFetchedAt = isoOf(now()))
    }
}

/** O teste do conector sem contatar o site: confere os campos que a chamada ao kit usaria. */
private fun StubState.connectorCheck(r: ProjectRec): ConnectorTestResult {
    val domain = r.p.domain.orEmpty()
    val lines = mutableListOf<String>()
    val domainOk = Regex("^[a-z0-9.-]+\\.[a-z]{2,}$").matches(domain)
    lines += if (domainOk) "Domínio: $domain" else "Domínio inválido: ${domain.ifBlank { "(vazio)" }}"
    val pathOk = r.path.startsWith("/")
    lines += if (pathOk) "Endereço do conector: https://$domain${r.path}" else "Caminho do conector inválido: ${r.path}"
    val secretOk = r.secret.length >= 16
    lines += if (secretOk) "Segredo configurado (${r.secret.length} caracteres)" else "Segredo curto demais (${r.secret.length} caracteres)"
    val ok = domainOk && pathOk && secretOk
    lines += if (ok) "Conector configurado corretamente." else "Corrija os campos acima e teste de novo."
    r.p = r.p.copy(connectorCheckedAt = isoOf(now()))
    return ConnectorTestResult(ok, lines)
}

fun Route.projectRoutes(state: StubState) {
    get("/projects") {
        val c = call.caller(state)
        val list = state.tx {
            projects.values.filter { it.removedAt == null && (c.user.superadmin || isMember(c.user.id, it.p.id)) }.map { userProject(c.user, it) }
        }
        call.reply(ListSerializer(Project.serializer()), list)
    }

    get("/admin/projects") {
        val c = call.caller(state)
        val list = state.tx {
            projects.values.filter { it.removedAt == null && (c.user.superadmin || hasPerm(c.user, it.p.id, "manage")) }.map { it.p }
        }
        call.reply(ListSerializer(AdminProject.serializer()), list)
    }

    post("/projects") {
        val c = call.caller(state)
        val r = call.body(ProjectCreateRequest.serializer())
        val local = call.request.local
        val created = state.tx {
            c.requireSuperadmin()
            val p = createProject(c, r.slug.trim(), r.name, r.domain, r.connectorSecret, r.connectorPath)
            val env = linkedMapOf(
                "WES_INBOX_PROJECT" to p.p.slug, "WES_INBOX_SECRET" to p.secret, "WES_INBOX_PATH" to p.path,
                "WES_INBOX_SERVER" to "${local.scheme}://127.0.0.1:${local.localPort}",
            )
            ProjectCreated(p.p.id, p.p.slug, p.p.name, p.p.domain, p.p.active, env)
        }
        call.reply(ProjectCreated.serializer(), created)
    }

    patch("/projects/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val body = call.jsonBody()
        val p = state.tx {
            val r = projectFor(c, id, "manage")
            patchProject(r, body)
            adminChanged("projects", "updated", projectAudience(id), c) { put("id", id) }
            r.p
        }
        call.reply(AdminProject.serializer(), p)
    }

    post("/projects/{id}/fetch-icon") {
        val c = call.caller(state)
        val id = call.idParam()
        val p = state.tx {
            val r = projectFor(c, id, "manage")
            val png = iconFor(r.p.domain ?: r.p.slug)
            r.icon = png
            r.p = r.p.copy(iconSource = "site", iconImageHash = sha256Hex(png).take(16), iconFetchedAt = isoOf(now()))
            adminChanged("projects", "updated", projectAudience(id), c) { put("id", id) }
            r.p
        }
        call.reply(AdminProject.serializer(), p)
    }

    get("/projects/{id}/icon-image") {
        val c = call.caller(state)
        val id = call.idParam()
        val png = state.tx { projectFor(c, id).icon } ?: notFound("Ícone")
        call.respondBytes(png, ContentType.Image.PNG)
    }

    post("/projects/{id}/connector-test") {
        val c = call.caller(state)
        val id = call.idParam()
        call.reply(ConnectorTestResult.serializer(), state.tx { connectorCheck(projectFor(c, id, "manage")) })
    }

    delete("/projects/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val confirm = call.jsonBody()["confirm"]?.str().orEmpty()
        val removed = state.tx {
            c.requireSuperadmin()
            val r = projectFor(c, id)
            if (!confirm.trim().equals(r.p.slug, ignoreCase = true)) invalid("Para confirmar, digite o slug do projeto: ${r.p.slug}")
            val audience = projectAudience(id) + accounts.values.filter { it.s.projectId == id }.flatMap { audienceOf(it) }
            val t = now()
            r.removedAt = t; r.removedBy = c.user.id
            val accs = accounts.values.filter { it.s.projectId == id && it.removedAt == null }
            accs.forEach { it.removedAt = t; it.removedBy = c.user.id; it.removedWithProject = true }
            adminChanged("projects", "deleted", audience, c) { put("id", id) }
            ProjectRemoved(id, r.p.slug, isoOf(t), isoOf(t + PURGE_MS), accs.map { it.s.id })
        }
        call.reply(ProjectRemoved.serializer(), removed)
    }

    post("/projects/{id}/restore") {
        val c = call.caller(state)
        val id = call.idParam()
        state.tx {
            c.requireSuperadmin()
            val r = projects[id]?.takeIf { it.removedAt != null } ?: notFound("Projeto removido")
            r.removedAt = null; r.removedBy = null
            accounts.values.filter { it.s.projectId == id && it.removedWithProject }.forEach { it.removedAt = null; it.removedBy = null; it.removedWithProject = false }
            adminChanged("projects", "created", projectAudience(id), c) { put("id", id) }
        }
        call.respondJsonText(buildJsonObject { put("id", id); put("status", "active") }.toString())
    }

    get("/admin/projects/removed") {
        val c = call.caller(state)
        val list = state.tx {
            c.requireSuperadmin()
            projects.values.filter { it.removedAt != null }.map { r ->
                RemovedProject(
                    r.p.id, r.p.slug, r.p.name, r.p.domain, isoOf(r.removedAt!!), isoOf(r.removedAt!! + PURGE_MS),
                    r.removedBy?.let { users[it] }?.let { UserRef(it.id, it.name) },
                    accounts.values.filter { it.s.projectId == r.p.id }.map { RemovedProjectAccount(it.s.id, it.s.email) },
                )
            }
        }
        call.reply(ListSerializer(RemovedProject.serializer()), list)
    }

    // ---------- membros ----------

    get("/projects/{id}/members") {
        val c = call.caller(state)
        val id = call.idParam()
        val list = state.tx { projectFor(c, id); members.filter { it.projectId == id }.map { memberView(it) } }
        call.reply(ListSerializer(ProjectMember.serializer()), list)
    }

    post("/projects/{id}/members") {
        val c = call.caller(state)
        val id = call.idParam()
        val input = call.body(MemberInput.serializer())
        val m = state.tx {
            projectFor(c, id, "members")
            val u = userByEmail(input.email ?: invalid("Informe o e-mail.")) ?: notFound("Usuário com esse e-mail")
            if (isMember(u.id, id)) fail(HttpStatusCode.Conflict, "${u.name} já é membro do projeto.")
            val m = MemberRec(id, u.id, input.role, memberPerms(input.role, input.permissions))
            members += m
            adminChanged("projects", "updated", projectAudience(id), c) { put("id", id) }
            memberView(m)
        }
        call.reply(ProjectMember.serializer(), m)
    }

    put("/projects/{id}/members/{userId}") {
        val c = call.caller(state)
        val id = call.idParam()
        val uid = call.idParam("userId")
        val input = call.body(MemberInput.serializer())
        val m = state.tx {
            projectFor(c, id, "members")
            val m = members.firstOrNull { it.projectId == id && it.userId == uid } ?: notFound("Membro")
            m.role = input.role
            m.permissions = memberPerms(input.role, input.permissions)
            adminChanged("projects", "updated", projectAudience(id), c) { put("id", id) }
            memberView(m)
        }
        call.reply(ProjectMember.serializer(), m)
    }

    delete("/projects/{id}/members/{userId}") {
        val c = call.caller(state)
        val id = call.idParam()
        val uid = call.idParam("userId")
        state.tx {
            projectFor(c, id, "members")
            val audience = projectAudience(id)
            if (!members.removeIf { it.projectId == id && it.userId == uid }) notFound("Membro")
            adminChanged("projects", "updated", audience, c) { put("id", id) }
        }
        call.ok()
    }

    // ---------- assuntos ----------

    get("/categories") {
        val c = call.caller(state)
        val list = state.tx {
            categories.values.filter { cat -> projects[cat.projectId]?.removedAt == null && (c.user.superadmin || isMember(c.user.id, cat.projectId)) }
        }
        call.reply(ListSerializer(AdminCategory.serializer()), list)
    }

    post("/categories") {
        val c = call.caller(state)
        val r = call.body(CategoryCreateRequest.serializer())
        val cat = state.tx {
            projectFor(c, r.projectId, "manage")
            if (r.name.isBlank()) invalid("Informe o nome do assunto.")
            if (!Regex("^[a-z0-9-]+$").matches(r.slug.trim().lowercase())) invalid("Informe o slug: letras minúsculas, números e hífen.")
            if (categories.values.any { it.projectId == r.projectId && it.slug == r.slug }) fail(HttpStatusCode.Conflict, "Já existe um assunto com esse slug.")
            val cat = AdminCategory(newId(), r.projectId, r.name.trim(), r.slug.trim().lowercase(), r.description, r.aiHint, r.formValues, r.keywords)
            categories[cat.id] = cat
            adminChanged("categories", "created", projectAudience(r.projectId), c) { put("id", cat.id); put("project_id", r.projectId) }
            cat
        }
        call.reply(AdminCategory.serializer(), cat)
    }

    patch("/categories/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val p = call.jsonBody()
        val cat = state.tx {
            val old = categories[id] ?: notFound("Assunto")
            projectFor(c, old.projectId, "manage")
            fun str(k: String) = (p[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
            fun list(k: String) = p[k]?.takeIf { it !is JsonNull }?.jsonArray?.map { it.str().orEmpty() }
            val n = old.copy(
                name = str("name")?.trim() ?: old.name,
                description = if ("description" in p) str("description") else old.description,
                aiHint = if ("ai_hint" in p) str("ai_hint") else old.aiHint,
                formValues = if ("form_values" in p) list("form_values") else old.formValues,
                keywords = if ("keywords" in p) list("keywords") else old.keywords,
            )
            categories[id] = n
            adminChanged("categories", "updated", projectAudience(n.projectId), c) { put("id", id); put("project_id", n.projectId) }
            n
        }
        call.reply(AdminCategory.serializer(), cat)
    }

    delete("/categories/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        state.tx {
            val cat = categories[id] ?: notFound("Assunto")
            projectFor(c, cat.projectId, "manage")
            categories.remove(id)
            threads.values.filter { it.categoryId == id }.forEach { it.categoryId = null; it.categorySource = null; threadUpdated(it) }
            adminChanged("categories", "deleted", projectAudience(cat.projectId), c) { put("id", id); put("project_id", cat.projectId) }
        }
        call.ok()
    }
}

