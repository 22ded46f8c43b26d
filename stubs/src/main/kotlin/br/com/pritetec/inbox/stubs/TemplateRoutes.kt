// Stand-in for the backend server: canned replies (templates) and the signature models.
package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.SignatureModel
import br.com.pritetec.inbox.api.SignatureModelInput
import br.com.pritetec.inbox.api.Template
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
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private fun StubState.templateVisible(u: UserRec, t: Template): Boolean {
    val p = t.projectId
    return when {
        t.scope == "company" -> true
        p != null -> u.superadmin || isMember(u.id, p)
        else -> t.ownerUserId == u.id
    }
}

private fun StubState.canEditTemplate(u: UserRec, t: Template): Boolean {
    val p = t.projectId
    return when {
        t.scope == "company" -> u.superadmin
        p != null -> hasPerm(u, p, "templates_all") || (t.ownerUserId == u.id && hasPerm(u, p, "templates_own"))
        else -> t.ownerUserId == u.id
    }
}

/** O corpo em texto simples (Markdown leve) e as variáveis `{{nome}}` que ele usa. */
private fun Template.withDerived(): Template {
    val html = bodyHtml.orEmpty()
    val md = html.replace(Regex("(?i)<br\\s*/?>|</p>"), "\n").replace(Regex("(?i)</?(strong|b)>"), "**")
        .replace(Regex("<[^>]*>"), "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim()
    val vars = Regex("\\{\\{\\s*([\\w.]+)\\s*}}").findAll(html).map { it.groupValues[1] }.distinct().toList()
    return copy(bodyMd = md, variables = vars)
}

private fun StubState.templateAudience(t: Template): Set<Long> = users.values.filter { templateVisible(it, t) }.map { it.id }.toSet()

fun Route.templateRoutes(state: StubState) {
    get("/templates") {
        val c = call.caller(state)
        call.reply(ListSerializer(Template.serializer()), state.tx { templates.values.filter { templateVisible(c.user, it) } })
    }

    post("/templates") {
        val c = call.caller(state)
        val b = call.jsonBody()
        val t = state.tx {
            val projectId = (b["project_id"] as? JsonPrimitive)?.longOrNull
            val company = b["scope"]?.str() == "company"
            if (company) c.requireSuperadmin()
            projectId?.let { projectFor(c, it, "templates_own") }
            val t = templateFrom(b, Template(id = newId(), projectId = projectId, ownerUserId = c.user.id, createdBy = c.user.id,
                scope = if (company) "company" else if (projectId != null) "project" else "personal", title = ""))
            templates[t.id] = t
            adminChanged("templates", "created", templateAudience(t), c) { put("id", t.id); projectId?.let { put("project_id", it) } }
            t
        }
        call.reply(Template.serializer(), t)
    }

    patch("/templates/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val b = call.jsonBody()
        val t = state.tx {
            val old = templates[id]?.takeIf { templateVisible(c.user, it) } ?: notFound("Resposta pronta")
            if (!canEditTemplate(c.user, old)) forbidden()
            val t = templateFrom(b, old)
            templates[id] = t
            adminChanged("templates", "updated", templateAudience(t), c) { put("id", id) }
            t
        }
        call.reply(Template.serializer(), t)
    }

    delete("/templates/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        state.tx {
            val t = templates[id]?.takeIf { templateVisible(c.user, it) } ?: notFound("Resposta pronta")
            if (!canEditTemplate(c.user, t)) forbidden()
            adminChanged("templates", "deleted", templateAudience(t), c) { put("id", id) }
            templates.remove(id)
        }
        call.ok()
    }

    post("/templates/{id}/used") {
        val c = call.caller(state)
        val id = call.idParam()
        state.tx {
            val t = templates[id]?.takeIf { templateVisible(c.user, it) } ?: notFound("Resposta pronta")
            templates[id] = t.copy(usageCount = t.usageCount + 1)
        }
        call.ok()
    }

    // ---------- modelos de assinatura (da empresa: todos veem, o superadmin edita) ----------

    get("/signature-models") {
        call.caller(state)
        call.reply(ListSerializer(SignatureModel.serializer()), state.tx { signatureModels.values.sortedBy { it.name.lowercase() } })
    }

    post("/signature-models") {
        val c = call.caller(state)
        val input = call.body(SignatureModelInput.serializer())
        val m = state.tx {
            c.requireSuperadmin()
            val m = SignatureModel(newId(), input.name?.trim()?.ifBlank { null } ?: invalid("Dê um nome ao modelo."), input.body.orEmpty(), isoOf(now()))
            signatureModels[m.id] = m
            adminChanged("signature_models", "created", everyone(), c) { put("id", m.id) }
            m
        }
        call.reply(SignatureModel.serializer(), m)
    }

    patch("/signature-models/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val input = call.body(SignatureModelInput.serializer())
        val m = state.tx {
            c.requireSuperadmin()
            val old = signatureModels[id] ?: notFound("Modelo de assinatura")
            val m = old.copy(name = input.name?.trim()?.ifBlank { null } ?: old.name, body = input.body ?: old.body, updatedAt = isoOf(now()))
            signatureModels[id] = m
            adminChanged("signature_models", "updated", everyone(), c) { put("id", id) }
            m
        }
        call.reply(SignatureModel.serializer(), m)
    }

    delete("/signature-models/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        state.tx {
            c.requireSuperadmin()
            signatureModels.remove(id) ?: notFound("Modelo de assinatura")
            adminChanged("signature_models", "deleted", everyone(), c) { put("id", id) }
        }
        call.ok()
    }
}

/** Aplica o corpo de `TemplateInput.toJson` sobre [base]. */
private fun StubState.templateFrom(b: JsonObject, base: Template): Template {
    val title = b["title"]?.str()?.trim() ?: base.title
    if (title.isBlank()) invalid("Dê um título à resposta pronta.")
    val cat = if ("category_id" in b) (b["category_id"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.longOrNull else base.categoryId
    cat?.let { categories[it] ?: notFound("Assunto") }
    return base.copy(
        title = title, categoryId = cat, bodyHtml = b["body_html"]?.str() ?: base.bodyHtml,
        autoInsert = if ("auto_insert" in b) b["auto_insert"]?.str() else base.autoInsert,
        everywhere = (b["everywhere"] as? JsonPrimitive)?.booleanOrNull ?: base.everywhere, updatedAt = isoOf(now()),
    ).withDerived()
}
