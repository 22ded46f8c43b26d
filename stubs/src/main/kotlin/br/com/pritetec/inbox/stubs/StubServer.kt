// Stand-in for the backend server: settings, start-up (loopback only), the shared HTTP helpers and the
// route table. The data lives in StubState; each area's routes are in its own file.
package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.AppInfo
import br.com.pritetec.inbox.api.apiJson
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Ajustes do stub. Cada um vem da propriedade de sistema `stub.*` ou, sem ela, da variável de ambiente `STUB_*`.
 * - `stub.port` / `STUB_PORT`: porta em 127.0.0.1 (padrão 8099; 0 = uma livre)
 * - `stub.email` / `STUB_EMAIL`, `stub.password` / `STUB_PASSWORD`, `stub.name` / `STUB_NAME`: o primeiro usuário (superadmin)
 * - `stub.access-ttl` / `STUB_ACCESS_TTL`: validade do access token em segundos (padrão 300)
 * - `stub.version` / `STUB_VERSION`, `stub.version-code` / `STUB_VERSION_CODE`: o que o `/version.json` anuncia
 * - `stub.seed` / `STUB_SEED`: `false` começa sem contas nem mensagens (padrão `true`)
 */
data class StubSettings(
    val port: Int = 8099,
    val email: String = "admin@exemplo.com.br",
    val password: String = "admin123",
    val name: String = "Administrador",
    val accessTtlSeconds: Long = 300,
    val version: String = AppInfo.VERSION,
    val versionCode: Int = AppInfo.VERSION_CODE,
    val seed: Boolean = true,
) {
    companion object {
        private fun read(key: String): String? =
            System.getProperty("stub.$key") ?: System.getenv("STUB_" + key.uppercase().replace('-', '_'))

        fun fromEnvironment(): StubSettings {
            val d = StubSettings()
            return StubSettings(
                port = read("port")?.toInt() ?: d.port,
                email = read("email") ?: d.email,
                password = read("password") ?: d.password,
                name = read("name") ?: d.name,
                accessTtlSeconds = read("access-ttl")?.toLong() ?: d.accessTtlSeconds,
                version = read("version") ?: d.version,
                versionCode = read("version-code")?.toInt() ?: d.versionCode,
                seed = read("seed")?.toBooleanStrict() ?: d.seed,
            )
        }
    }
}

/** Sobe o stub em 127.0.0.1 (sem esperar) e devolve o servidor e o estado. */
fun startStub(settings: StubSettings): Pair<EmbeddedServer<*, *>, StubState> {
    val state = StubState(settings)
    state.tx { seed() }
    val server = embeddedServer(CIO, port = settings.port, host = "127.0.0.1") { stubModule(state) }
    server.start(wait = false)
    return server to state
}

fun main() {
    val settings = StubSettings.fromEnvironment()
    val (server, _) = startStub(settings)
    println("Stub do servidor em http://127.0.0.1:${settings.port} — entre com ${settings.email}")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop(500, 1000) })
    Thread.currentThread().join()
}

fun Application.stubModule(state: StubState) {
    install(WebSockets)
    // Falhas das rotas viram o envelope de erro que o cliente lê (ErrorMessages.fromResponse).
    intercept(ApplicationCallPipeline.Plugins) {
        try {
            proceed()
        } catch (e: StubError) {
            context.respondError(e)
        } catch (e: SerializationException) {
            context.respondError(StubError(HttpStatusCode.UnprocessableEntity, "Corpo inválido: ${e.message}", "invalid"))
        } catch (e: IllegalArgumentException) {
            context.respondError(StubError(HttpStatusCode.UnprocessableEntity, "Pedido inválido: ${e.message}", "invalid"))
        }
    }
    routing {
        get("/version.json") { call.respondJsonText(versionJson(state, call)) }
        route("/v1") {
            authRoutes(state)
            mailboxRoutes(state)
            threadRoutes(state)
            sendRoutes(state)
            realtimeRoutes(state)
            projectRoutes(state)
            templateRoutes(state)
            ruleRoutes(state)
            contactRoutes(state)
            blockRoutes(state)
            userRoutes(state)
            aiRoutes(state)
            agentRoutes(state)
        }
        // O que não casou com nenhuma rota: o cliente distingue "rota ausente" de "servidor mudou" por este texto.
        route("{...}") { handle { call.respondError(StubError(HttpStatusCode.NotFound, "Rota inexistente.", "not_found")) } }
    }
}

/** O `version.json` da raiz: a versão com que o stub foi iniciado, com instaladores sem assinatura. */
private fun versionJson(state: StubState, call: ApplicationCall): String {
    val s = state.settings
    val host = "http://127.0.0.1:${call.request.local.localPort}"
    return buildJsonObject {
        putJsonObject("app") { put("version", s.version); put("code", s.versionCode) }
        put("server", s.version)
        putJsonObject("downloads") {
            listOf("linux" to "deb", "windows" to "msi", "macos" to "dmg").forEach { (platform, ext) ->
                putJsonObject(platform) { put("url", "$host/downloads/wes-inbox-${s.version}.$ext"); put("version", s.version); put("code", s.versionCode) }
            }
        }
    }.toString()
}

suspend fun ApplicationCall.respondError(e: StubError) {
    val body = buildJsonObject {
        putJsonObject("error") { put("code", e.code ?: codeFor(e.status.value)); put("message", e.message) }
        e.extra.forEach { (k, v) -> put(k, v) }
    }
    respondText(body.toString(), ContentType.Application.Json, e.status)
}

private fun codeFor(status: Int) = when (status) {
    401 -> "unauthorized"; 403 -> "forbidden"; 404 -> "not_found"; 409 -> "conflict"; 422 -> "invalid"; else -> "internal"
}

suspend fun ApplicationCall.respondJsonText(json: String, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(json, ContentType.Application.Json, status)

suspend fun <T> ApplicationCall.reply(ser: KSerializer<T>, value: T, status: HttpStatusCode = HttpStatusCode.OK) =
    respondJsonText(apiJson.encodeToString(ser, value), status)

suspend fun ApplicationCall.ok() = respondText("", status = HttpStatusCode.NoContent)

/** Corpo JSON decodificado com o [apiJson] do cliente. */
suspend fun <T> ApplicationCall.body(ser: KSerializer<T>): T = apiJson.decodeFromString(ser, receiveText())

/** Corpo JSON cru (vazio = objeto vazio). */
suspend fun ApplicationCall.jsonBody(): JsonObject =
    receiveText().ifBlank { "{}" }.let { apiJson.parseToJsonElement(it).jsonObject }

fun ApplicationCall.idParam(name: String = "id"): Long = parameters[name]?.toLongOrNull() ?: notFound("Item")

/** Exige o bearer válido; 401 sem ele. */
fun ApplicationCall.caller(state: StubState): Caller = state.tx {
    val token = request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
    val t = tokenOf(token) ?: fail(HttpStatusCode.Unauthorized, "Sessão expirada.", "unauthorized")
    val u = users.getValue(t.userId)
    u.lastSeenAt = isoOf(now())
    devices[t.deviceId]?.lastSeenAt = isoOf(now())
    Caller(u, t.deviceId)
}

fun Caller.requireSuperadmin() { if (!user.superadmin) forbidden() }

fun <T> JsonObject.decode(key: String, ser: KSerializer<T>): T? = this[key]?.let { apiJson.decodeFromJsonElement(ser, it) }
fun JsonElement.str(): String? = (this as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { it.isString }?.content
