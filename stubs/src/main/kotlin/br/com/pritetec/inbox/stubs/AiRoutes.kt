// Stand-in for the backend server: the AI bundle. The model provider can't be reached from here, so a
// stand-in model computes each answer from its input (the thread, the project's categories, the text sent)
// and records the usage; credentials, defaults, per-project settings and the usage report are real state.
package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.AiCatalog
import br.com.pritetec.inbox.api.AiCategory
import br.com.pritetec.inbox.api.AiChoice
import br.com.pritetec.inbox.api.AiCredential
import br.com.pritetec.inbox.api.AiCredentialInput
import br.com.pritetec.inbox.api.AiDefaults
import br.com.pritetec.inbox.api.AiKeyModel
import br.com.pritetec.inbox.api.AiKeyModels
import br.com.pritetec.inbox.api.AiKnowledge
import br.com.pritetec.inbox.api.AiModelInfo
import br.com.pritetec.inbox.api.AiProviderInfo
import br.com.pritetec.inbox.api.AiPurpose
import br.com.pritetec.inbox.api.AiRouteInfo
import br.com.pritetec.inbox.api.AiStatus
import br.com.pritetec.inbox.api.AiTestResult
import br.com.pritetec.inbox.api.AiText
import br.com.pritetec.inbox.api.AiUsage
import br.com.pritetec.inbox.api.AiUsageReport
import br.com.pritetec.inbox.api.AiUsageRow
import br.com.pritetec.inbox.api.KnowledgeRefresh
import br.com.pritetec.inbox.api.ProjectAi
import br.com.pritetec.inbox.api.WES_IA
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.time.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class CredRec(var c: AiCredential, var key: String, val ownerUserId: Long)
class UsageRec(val at: Long, val projectId: Long?, val userId: Long, val model: String, val purpose: String, val inTokens: Long, val outTokens: Long, val usd: Double)

class AiRec {
    val credentials = linkedMapOf<Long, CredRec>()
    var defaults = AiDefaults()
    val projects = mutableMapOf<Long, ProjectAi>()
    val usage = mutableListOf<UsageRec>()
    val checkedAt: String = Instant.now().toString()
}

private const val USD_BRL = 5.0

/** Os modelos do provedor stand-in: um rápido e um caprichado. */
private val MODELS = listOf(
    AiModelInfo("$WES_IA/rapido", WES_IA, "WeS IA rápido (stand-in)", "fast", pricing = "catalog", priceNote = "US$ 3 / US$ 15 por milhão de tokens"),
    AiModelInfo("$WES_IA/preciso", WES_IA, "WeS IA preciso (stand-in)", "smart", listOf("low", "medium", "high"), "medium", priceNote = "US$ 3 / US$ 15 por milhão de tokens"),
)

private fun StubState.credAllowed(c: CredRec, projectId: Long?) =
    c.c.scope == "all" || (projectId != null && projectId in c.c.projectIds) || (c.c.scope == "personal")

/** O modelo de cada finalidade: o do projeto, senão o padrão, senão o do catálogo. */
private fun StubState.route(projectId: Long?, purpose: String): AiRouteInfo {
    val project = projectId?.let { ai.projects[it]?.models?.get(purpose) }
    val choice = project ?: ai.defaults.models[purpose]
    val model = MODELS.firstOrNull { it.choice == choice?.model } ?: MODELS[if (purpose == AiPurpose.DRAFT_PLUS) 1 else 0]
    return AiRouteInfo(model.choice, model.label, model.provider, choice?.effort ?: model.effortDefault, if (project != null) "project" else if (choice != null) "default" else "catalog")
}

private fun StubState.usableCredential(projectId: Long?): CredRec? =
    ai.credentials.values.firstOrNull { credAllowed(it, projectId) && it.c.lastError == null }

/** Registra o uso de uma chamada e devolve o [AiUsage] que a resposta leva. */
fun StubState.recordAi(c: Caller, projectId: Long?, purpose: String, inChars: Int, outChars: Int, ms: Long = 0): AiUsage {
    val r = route(projectId, purpose)
    val usage = usageOf(r.label, inChars, outChars, ms)
    // Token counts are estimated as a quarter of the character counts, since no provider reports
    // them here: 400 input characters give 100 tokens, and integer division drops any remainder.
    ai.usage += UsageRec(now(), projectId, c.user.id, r.model, purpose, (inChars / 4).toLong(), (outChars / 4).toLong(), usage.costUsd)
    return usage
}

private fun StubState.requireAi(projectId: Long?) {
    usableCredential(projectId) ?: invalid("A IA não está configurada: cadastre e teste uma chave de IA.")
}

private fun StubState.knowledgeOf(projectId: Long): AiKnowledge? = ai.projects[projectId]?.knowledge

private fun StubState.projectAiView(projectId: Long): ProjectAi {
    val p = ai.projects[projectId] ?: ProjectAi(projectId)
    return p.copy(effective = AiPurpose.ALL.associateWith { route(projectId, it) })
}

private fun credView(u: UserRec, r: CredRec) = r.c.copy(mine = r.ownerUserId == u.id, allowed = true)

private fun html(text: String) = text.split("\n\n").joinToString("") { "<p>" + it.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</p>" }

/** A resposta stand-in: cumprimenta quem escreveu, retoma o assunto e o pedido da última mensagem, e segue o tom. */
private fun StubState.draftFor(c: Caller, t: ThreadRec, messageId: Long?, plus: Boolean, instruction: String?): String {
    val msgs = threadMessages(t.id)
    val last = messageId?.let { id -> msgs.firstOrNull { it.m.id == id } } ?: msgs.lastOrNull { it.m.direction == "in" } ?: msgs.last()
    val who = last.m.from?.name?.substringBefore(' ') ?: last.m.from?.address?.substringBefore('@') ?: "cliente"
    val firstLine = StubState.textOf(last.m).lines().map { it.trim() }.firstOrNull { it.length > 12 && !it.endsWith(",") } ?: last.m.subject
    val tone = accounts[t.accountId]?.s?.projectId?.let { ai.projects[it]?.tone }
    val parts = mutableListOf(
        "Olá, $who!",
        "Recebemos sua mensagem sobre \"${StubState.baseSubject(last.m.subject).replaceFirstChar { it.uppercase() }}\" e já estamos cuidando disso.",
        "Sobre o que você escreveu — \"$firstLine\" — retornamos com os detalhes em breve.",
    )
    if (plus) parts += "Se precisar de algo mais, é só responder a este e-mail: a conversa fica registrada com a equipe."
    instruction?.let { parts += "($it)" }
    tone?.let { parts += "Tom: $it" }
    parts += "Atenciosamente,\n${c.user.name}"
    return parts.joinToString("\n\n")
}

/** O texto ajustado: espaços normalizados, frases com maiúscula e ponto; "curto"/"resumir" corta, "formal" troca a saudação. */
private fun adjust(text: String, instruction: String?): String {
    val ins = instruction.orEmpty().lowercase()
    var sentences = text.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()
        .split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }
        .map { s -> s.replaceFirstChar { it.uppercase() }.let { if (it.last() in ".!?") it else "$it." } }
    if ("curt" in ins || "resum" in ins) sentences = sentences.take(maxOf(1, sentences.size / 2))
    var out = sentences.joinToString(" ")
    if ("formal" in ins) out = out.replace(Regex("^(Oi|Olá)\\b[,!]?", RegexOption.IGNORE_CASE), "Prezado(a),")
    return out
}

fun Route.aiRoutes(state: StubState) {
    get("/ai/status") {
        val c = call.caller(state)
        val q = call.request.queryParameters
        val s = state.tx {
            val projectId = q["thread_id"]?.toLongOrNull()?.let { accounts[thread(c, it).accountId]?.s?.projectId }
                ?: q["account_id"]?.toLongOrNull()?.let { account(c, it).s.projectId }
            val cred = usableCredential(projectId)
            AiStatus(
                projectId = projectId, available = cred != null,
                message = if (cred == null) "Nenhuma chave de IA válida para este contexto." else null,
                canConfigure = c.user.superadmin || (projectId != null && hasPerm(c.user, projectId, "manage")),
                purposes = AiPurpose.ALL.associateWith { route(projectId, it) }, knowledge = projectId?.let { knowledgeOf(it) },
            )
        }
        call.reply(AiStatus.serializer(), s)
    }

    get("/ai/catalog") {
        call.caller(state)
        call.reply(AiCatalog.serializer(), AiCatalog(state.ai.checkedAt, listOf(AiProviderInfo(WES_IA, "WeS IA (stand-in)")), MODELS))
    }

    get("/ai/credentials") {
        val c = call.caller(state)
        val list = state.tx { ai.credentials.values.filter { c.user.superadmin || it.ownerUserId == c.user.id }.map { credView(c.user, it) } }
        call.reply(ListSerializer(AiCredential.serializer()), list)
    }

    post("/ai/credentials") {
        val c = call.caller(state)
        val input = call.body(AiCredentialInput.serializer())
        val r = state.tx {
            val key = input.apiKey?.trim()?.ifBlank { null } ?: invalid("Informe a chave.")
            val provider = input.provider ?: WES_IA
            if (provider != WES_IA) invalid("Provedor desconhecido: $provider")
            if (input.scope == "all" && !c.user.superadmin) forbidden()
            input.projectIds.forEach { projectFor(c, it, "manage") }
            val rec = CredRec(
                AiCredential(newId(), provider, "WeS IA (stand-in)", input.label.trim(), key.takeLast(4), input.scope, input.projectIds, c.user.superadmin),
                key, c.user.id,
            )
            ai.credentials[rec.c.id] = rec
            adminChanged("ai", "created", superadmins() + c.user.id, c) { put("id", rec.c.id) }
            credView(c.user, rec)
        }
        call.reply(AiCredential.serializer(), r)
    }

    patch("/ai/credentials/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val input = call.body(AiCredentialInput.serializer())
        val r = state.tx {
            val rec = ai.credentials[id]?.takeIf { c.user.superadmin || it.ownerUserId == c.user.id } ?: notFound("Chave de IA")
            input.apiKey?.trim()?.ifBlank { null }?.let { rec.key = it; rec.c = rec.c.copy(keyHint = it.takeLast(4), lastError = null, lastTestAt = null) }
            rec.c = rec.c.copy(label = input.label.trim(), scope = input.scope, projectIds = input.projectIds)
            adminChanged("ai", "updated", superadmins() + rec.ownerUserId, c) { put("id", id) }
            credView(c.user, rec)
        }
        call.reply(AiCredential.serializer(), r)
    }

    delete("/ai/credentials/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        state.tx {
            val rec = ai.credentials[id]?.takeIf { c.user.superadmin || it.ownerUserId == c.user.id } ?: notFound("Chave de IA")
            ai.credentials.remove(id)
            adminChanged("ai", "deleted", superadmins() + rec.ownerUserId, c) { put("id", id) }
        }
        call.ok()
    }

    // Teste stand-in: sem o provedor, confere o formato da chave guardada.
    post("/ai/credentials/{id}/test") {
        val c = call.caller(state)
        val id = call.idParam()
        val r = state.tx {
            val rec = ai.credentials[id]?.takeIf { c.user.superadmin || it.ownerUserId == c.user.id } ?: notFound("Chave de IA")
            val error = when {
                rec.key.length < 16 -> "Chave recusada: curta demais (${rec.key.length} caracteres)."
                rec.key.any { it.isWhitespace() } -> "Chave recusada: contém espaços."
                else -> null
            }
            rec.c = rec.c.copy(lastTestAt = isoOf(now()), lastError = error)
            AiTestResult(error == null, error, credView(c.user, rec))
        }
        call.reply(AiTestResult.serializer(), r)
    }

    get("/ai/credentials/{id}/models") {
        val c = call.caller(state)
        val id = call.idParam()
        val r = state.tx {
            val rec = ai.credentials[id]?.takeIf { c.user.superadmin || it.ownerUserId == c.user.id } ?: notFound("Chave de IA")
            AiKeyModels(rec.c.provider, true, MODELS.filter { it.provider == rec.c.provider }.map {
                AiKeyModel(it.choice, it.choice.substringAfter('/'), it.label, it.group, it.priceNote, it.pricing)
            })
        }
        call.reply(AiKeyModels.serializer(), r)
    }

    get("/ai/defaults") {
        call.caller(state)
        call.reply(AiDefaults.serializer(), state.tx { ai.defaults })
    }

    put("/ai/defaults") {
        val c = call.caller(state)
        val d = call.body(AiDefaults.serializer())
        val r = state.tx {
            c.requireSuperadmin()
            d.models.values.forEach { ch -> if (MODELS.none { it.choice == ch.model }) invalid("Modelo desconhecido: ${ch.model}") }
            ai.defaults = d
            adminChanged("ai", "updated", everyone(), c)
            d
        }
        call.reply(AiDefaults.serializer(), r)
    }

    get("/projects/{id}/ai") {
        val c = call.caller(state)
        val id = call.idParam()
        call.reply(ProjectAi.serializer(), state.tx { projectFor(c, id); projectAiView(id) })
    }

    patch("/projects/{id}/ai") {
        val c = call.caller(state)
        val id = call.idParam()
        val b = call.jsonBody()
        val r = state.tx {
            projectFor(c, id, "manage")
            val old = ai.projects[id] ?: ProjectAi(id)
            val models = b.decode("models", MapSerializer(String.serializer(), AiChoice.serializer())) ?: old.models
            models.values.forEach { ch -> if (MODELS.none { it.choice == ch.model }) invalid("Modelo desconhecido: ${ch.model}") }
            ai.projects[id] = old.copy(
                models = models, tone = if ("tone" in b) b["tone"]?.str()?.ifBlank { null } else old.tone,
                knowledgeBaseMd = if ("knowledge_base_md" in b) b["knowledge_base_md"]?.str()?.ifBlank { null } else old.knowledgeBaseMd,
            )
            adminChanged("ai", "updated", projectAudience(id), c) { put("project_id", id) }
            projectAiView(id)
        }
        call.reply(ProjectAi.serializer(), r)
    }

    // Sem o kit do site, a base de conhecimento é o Markdown guardado no projeto.
    post("/projects/{id}/knowledge/refresh") {
        val c = call.caller(state)
        val id = call.idParam()
        val r = state.tx {
            projectFor(c, id, "manage")
            val old = ai.projects[id] ?: ProjectAi(id)
            val md = old.knowledgeBaseMd.orEmpty()
            if (md.isBlank()) return@tx KnowledgeRefresh("empty", "O projeto não tem base de conhecimento.", old.knowledge)
            val k = AiKnowledge(sha256Hex(md.toByteArray()).take(8), md.lines().count { it.startsWith("#") }, md.length, isoOf(now()), isoOf(now()))
            ai.projects[id] = old.copy(knowledge = k)
            adminChanged("knowledge", "updated", projectAudience(id), c) { put("project_id", id) }
            KnowledgeRefresh("ok", "Base atualizada: ${k.sections} seções, ${k.chars} caracteres.", k)
        }
        call.reply(KnowledgeRefresh.serializer(), r)
    }

    get("/ai/usage") {
        val c = call.caller(state)
        val from = call.request.queryParameters["from"]?.let { runCatching { Instant.parse(it.replace(' ', '+')) }.getOrNull() } ?: Instant.EPOCH
        val r = state.tx {
            val to = Instant.now()
            val rows = ai.usage.filter { it.at >= from.toEpochMilli() && (c.user.superadmin || it.userId == c.user.id || it.projectId?.let { p -> hasPerm(c.user, p, "manage") } == true) }
            val items = rows.groupBy { listOf(it.projectId, it.userId, it.model, it.purpose) }.map { (_, g) ->
                val f = g.first()
                AiUsageRow(f.projectId, f.projectId?.let { projects[it]?.p?.name }, users[f.userId]?.name.orEmpty(), f.model, f.purpose,
                    g.size.toLong(), g.sumOf { it.inTokens }, g.sumOf { it.outTokens }, 0, g.sumOf { it.usd }, g.sumOf { it.usd } * USD_BRL)
            }
            val total = rows.sumOf { it.usd }
            AiUsageReport(from.toString(), to.toString(), total, rows.size.toLong(), items, total * USD_BRL)
        }
        call.reply(AiUsageReport.serializer(), r)
    }

    post("/threads/{id}/ai/draft") {
        val c = call.caller(state)
        val id = call.idParam()
        val b = call.jsonBody()
        val started = System.nanoTime()
        val r = state.tx {
            val t = thread(c, id)
            val projectId = accounts[t.accountId]?.s?.projectId
            requireAi(projectId)
            val plus = (b["plus"] as? JsonPrimitive)?.booleanOrNull == true
            val text = draftFor(c, t, (b["message_id"] as? JsonPrimitive)?.longOrNull, plus, b["instruction"]?.str())
            val inChars = (if (b["scope"]?.str() == "thread") threadMessages(id) else threadMessages(id).takeLast(1)).sumOf { StubState.textOf(it.m).length }
            val usage = recordAi(c, projectId, if (plus) AiPurpose.DRAFT_PLUS else AiPurpose.DRAFT, inChars, text.length, (System.nanoTime() - started) / 1_000_000)
            threadEvent(t, "ai_draft", c.user)
            AiText(html(text), usage)
        }
        call.reply(AiText.serializer(), r)
    }

    post("/threads/{id}/ai/category") {
        val c = call.caller(state)
        val id = call.idParam()
        val instruction = call.jsonBody()["instruction"]?.str()
        val started = System.nanoTime()
        val r = state.tx {
            val t = thread(c, id)
            val projectId = accounts[t.accountId]?.s?.projectId
            requireAi(projectId)
            val text = (threadMessages(id).joinToString(" ") { it.m.subject + " " + StubState.textOf(it.m) } + " " + instruction.orEmpty()).lowercase()
            val words = text.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length > 2 }.toSet()
            val scored = categories.values.filter { it.projectId == projectId }.map { cat ->
                val terms = (listOf(cat.name, cat.slug, cat.aiHint.orEmpty(), cat.description.orEmpty()) + cat.keywords.orEmpty())
                    .flatMap { it.lowercase().split(Regex("[^\\p{L}\\p{N}]+")) }.filter { it.length > 2 }.toSet()
                cat to terms.intersect(words)
            }.sortedByDescending { it.second.size }
            val best = scored.firstOrNull()?.takeIf { it.second.isNotEmpty() }
            val usage = recordAi(c, projectId, AiPurpose.CLASSIFY, text.length, 40, (System.nanoTime() - started) / 1_000_000)
            // The confidence comes from word overlap rather than a model, as n / (n + 1) for n
            // shared words: 3 shared words give 0.75, and it never reaches 1.
            if (best == null) AiCategory(reason = if (scored.isEmpty()) "O projeto não tem assuntos cadastrados." else "Nenhum assunto combina com as palavras da conversa.", usage = usage)
            else AiCategory(best.first.id, best.first.name, best.second.size.toDouble() / (best.second.size + 1),
                "Palavras em comum: ${best.second.sorted().joinToString(", ")}.", usage)
        }
        call.reply(AiCategory.serializer(), r)
    }

    post("/ai/adjust") {
        val c = call.caller(state)
        val b = call.jsonBody()
        val started = System.nanoTime()
        val r = state.tx {
            val projectId = (b["thread_id"] as? JsonPrimitive)?.longOrNull?.let { accounts[thread(c, it).accountId]?.s?.projectId }
                ?: (b["account_id"] as? JsonPrimitive)?.longOrNull?.let { account(c, it).s.projectId }
            requireAi(projectId)
            val source = b["html"]?.str() ?: invalid("Informe o texto.")
            val out = adjust(source, b["instruction"]?.str())
            AiText(html(out), recordAi(c, projectId, AiPurpose.ADJUST, source.length, out.length, (System.nanoTime() - started) / 1_000_000))
        }
        call.reply(AiText.serializer(), r)
    }
}

