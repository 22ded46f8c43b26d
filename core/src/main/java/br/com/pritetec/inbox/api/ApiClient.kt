package br.com.pritetec.inbox.api

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.http.content.TextContent
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlin.time.Clock

private const val ROUTE_MISSING = "Rota inexistente."

/**
 * User-facing text asking the user to confirm the new server address and sign in again.
 */
const val SERVER_MOVED_MESSAGE =
    "O endereço do servidor mudou. Confira com a sua empresa o endereço novo e entre de novo."

/**
 * Cliente tipado da API. Cada chamada injeta o access na faixa do servidor e renova o access uma única vez
 * (sob mutex — single-flight) ao receber 401.
 */
class ApiClient(engine: HttpClientEngine, val session: SessionManager, now: () -> Long = { Clock.System.now().toEpochMilliseconds() }) {

    val http = HttpClient(engine) {
        // Non-2xx responses do not throw here; every caller checks the status itself, so the 401
        // and 404 handling below can see them.
        expectSuccess = false
        install(ContentNegotiation) { json(apiJson) }
        install(WebSockets)
        // 15 s to connect. The socket timeout of 120 s limits inactivity between reads, not the
        // length of a whole download.
        install(HttpTimeout) { connectTimeoutMillis = 15_000; socketTimeoutMillis = 120_000 }
    }

    private val refreshMutex = Mutex()

    // Guarda o Retry-After da última renovação recusada. Ver RefreshHold para a regra.
    private val refreshHold = RefreshHold(now)

    /** Espera restante do `Retry-After` da última renovação recusada. */
    fun refreshWaitMs(): Long = refreshHold.waitMs()

    /** Monta e dispara uma requisição na faixa `session.apiBase`. */
    private suspend fun send(method: HttpMethod, path: String, token: String?, block: HttpRequestBuilder.() -> Unit): HttpResponse {
        val builder = HttpRequestBuilder()
        // Plain concatenation: path must start with "/" and apiBase must not end with one.
        builder.url(session.apiBase + path)
        builder.method = method
        // Login and refresh pass null and go out without an Authorization header.
        if (token != null) builder.bearerAuth(token)
        builder.block()
        return HttpStatement(builder, http).execute()
    }

    /** 404 com "Rota inexistente." no corpo: este servidor não tem a rota pedida. Outros 404 seguem sendo resposta normal. */
    private suspend fun routeMissing(resp: HttpResponse): Boolean = resp.status == HttpStatusCode.NotFound && resp.bodyAsText().contains(ROUTE_MISSING)

    /**
     * Confere se o servidor mudou depois de um "Rota inexistente.". Se a rota que falhou já era o /me, o servidor
     * mudou; senão, consulta o /me com o mesmo token e só considera movido se ele também responder "Rota inexistente.".
     */
    private suspend fun checkServerMoved(path: String, token: String?) {
        // A missing /me settles it. Any other missing route only counts as a move if /me is also
        // missing, since a single unknown route does not prove the address changed.
        if (path != "/me" && !routeMissing(send(HttpMethod.Get, "/me", token) {})) return
        moved()
    }

    /** Confere o servidor com um /me. Só repassa [SessionExpiredException] (sessão expirada ou servidor movido) e o
     * cancelamento; qualquer outra falha é ignorada. */
    suspend fun verifyServer() {
        // runCatching also catches cancellation, which is why it is rethrown below instead of
        // being swallowed.
        val t = runCatching { authed(HttpMethod.Get, "/me") }.exceptionOrNull() ?: return
        when (t) {
            is SessionExpiredException, is kotlinx.coroutines.CancellationException -> throw t
            else -> Unit // a sessão segue
        }
    }

    private fun moved(): Nothing {
        session.serverMoved()
        throw SessionExpiredException(SERVER_MOVED_MESSAGE)
    }

    /** Requisição autenticada com renovação de 401 e aviso de servidor movido (404 "Rota inexistente."). */
    suspend fun authed(
        method: HttpMethod,
        path: String,
        block: HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse {
        // With no access token yet, renew first. If there is no refresh token either, this ends in
        // SessionExpiredException.
        if (session.accessToken == null) refresh(null)
        val sent = session.accessToken
        val resp = send(method, path, sent, block)
        // Checked before the 401 branch, so a moved server is reported even if the route answered
        // 404 rather than 401.
        if (routeMissing(resp)) checkServerMoved(path, sent)
        if (resp.status != HttpStatusCode.Unauthorized) return resp
        // Passes the token that got the 401, so a renewal already done by another coroutine is
        // reused instead of spending the refresh token again.
        refresh(sent)
        val retried = session.accessToken
        val second = send(method, path, retried, block)
        // A second 401 right after a renewal means the new token is refused too; only then does
        // the session drop.
        if (second.status == HttpStatusCode.Unauthorized) expired()
        return second
    }

    private fun expired(): Nothing {
        session.expire()
        throw SessionExpiredException()
    }

    /**
     * Renova o access (single-flight). Se outra corrotina já renovou enquanto esperávamos no mutex, reutiliza o novo
     * token. Só o 401/403 do servidor derruba a sessão; qualquer outra falha (rede fora, servidor indisponível) lança
     * a exceção real e mantém o refresh salvo.
     */
    suspend fun refresh(stale: String?) {
        refreshMutex.withLock {
            val current = session.accessToken
            // Single-flight: a token different from the one that failed means another coroutine
            // renewed while this one waited on the mutex. With stale null, any existing token is
            // reused.
            if (current != null && current != stale) return // outra corrotina já renovou — reutiliza
            // Without a refresh token there is nothing to renew with, so the session expires.
            val rt = session.refreshToken ?: expired()
            // Confere a espera de uma renovação recusada há pouco.
            refreshHold.check()
            // A renovação não é interrompida no meio por cancelamento.
            withContext(NonCancellable) {
                val resp = send(HttpMethod.Post, "/auth/refresh", null) {
                    contentType(ContentType.Application.Json)
                    setBody(RefreshRequest(rt))
                }
                if (resp.status.isSuccess()) {
                    session.saveAuth(decode(resp, AuthResponse.serializer()))
                    refreshHold.clear()
                } else if (resp.status == HttpStatusCode.Unauthorized || resp.status == HttpStatusCode.Forbidden) {
                    // Only these two statuses drop the session. 5xx and network failures keep the
                    // refresh token so a later retry can succeed.
                    expired() // refresh revogado/inválido de fato — a sessão cai mesmo
                } else {
                    // 404 "Rota inexistente." = o endereço não serve mais → erro específico. Outra falha qualquer
                    // (rede, 5xx): NÃO cai a sessão — registra o Retry-After e lança o erro.
                    if (routeMissing(resp)) moved()
                    val err = ErrorMessages.fromResponse(resp)
                    // The Retry-After header, if present, is recorded so the next refresh() waits
                    // through refreshHold.check().
                    refreshHold.refused(err, resp.headers["Retry-After"])
                    throw err
                }
            }
        }
    }

    private suspend fun <T> decode(resp: HttpResponse, serializer: KSerializer<T>): T =
        apiJson.decodeFromString(serializer, resp.bodyAsText())

    private suspend fun expectOk(resp: HttpResponse) {
        if (!resp.status.isSuccess()) throw ErrorMessages.fromResponse(resp)
    }

    // ---------- Auth & conta ----------

    /** Login por senha. Salva a autenticação na sessão. */
    suspend fun login(request: LoginRequest): AuthResponse {
        val resp = send(HttpMethod.Post, "/auth/login", null) {
            contentType(ContentType.Application.Json); setBody(request)
        }
        if (resp.status.isSuccess()) {
            val auth = decode(resp, AuthResponse.serializer())
            session.saveAuth(auth)
            // After a fresh login, an old refusal no longer blocks renewals.
            refreshHold.clear() // login bem-sucedido zera a espera de renovação
            return auth
        }
        val err = ErrorMessages.fromResponse(resp)
        // O servidor devolve "totp_required" quando o login veio sem TOTP —
        // re-rotula para pedir o código no autenticador.
        if (err.status == 422 && (err.message.contains("totp_required") || err.code == "totp_required")) {
            throw ApiException(422, "totp_required", "Informe o código do autenticador (TOTP).")
        }
        throw err
    }

    /** Encerra a sessão no servidor (falhas ignoradas) e apaga a sessão local. */
    suspend fun logout() {
        // Any failure is ignored, including cancellation, so the local session is cleared even
        // when the server cannot be reached.
        runCatching { authed(HttpMethod.Post, "/auth/logout") }
        session.logout()
    }

    suspend fun me(): User = call(HttpMethod.Get, "/me", User.serializer()).also { session.updateUser(it) }

    suspend fun patchMe(patch: MePatch): User =
        sendJson(HttpMethod.Patch, "/me", MePatch.serializer(), patch, User.serializer()).also { session.updateUser(it) }

    suspend fun patchPrefs(prefs: JsonObject): User =
        sendJson(HttpMethod.Patch, "/me/prefs", PrefsRequest.serializer(), PrefsRequest(prefs), User.serializer()).also { session.updateUser(it) }

    // ---------- Metadados ----------

    suspend fun accounts(): List<Account> = call(HttpMethod.Get, "/accounts", ListSerializer(Account.serializer()))
    suspend fun projects(): List<Project> = call(HttpMethod.Get, "/projects", ListSerializer(Project.serializer()))
    suspend fun categories(): List<Category> = call(HttpMethod.Get, "/categories", ListSerializer(Category.serializer()))
    suspend fun templates(): List<Template> = call(HttpMethod.Get, "/templates", ListSerializer(Template.serializer()))
    suspend fun templateUsed(id: Long) { expectOk(authed(HttpMethod.Post, "/templates/$id/used")) }

    // ---------- Conversas ----------

    suspend fun threads(filter: ThreadFilter, cursor: String? = null): Page<ThreadSummary> =
        call(HttpMethod.Get, "/threads", Page.serializer(ThreadSummary.serializer())) {
            for ((k, v) in filter.toParams()) parameter(k, v)
            if (cursor != null) parameter("cursor", cursor)
        }

    suspend fun thread(id: Long): ThreadDetail = call(HttpMethod.Get, "/threads/$id", ThreadDetail.serializer())

    suspend fun patchThread(id: Long, patch: ThreadPatch): ThreadSummary =
        sendJson(HttpMethod.Patch, "/threads/$id", JsonObject.serializer(), patch.toJson(), ThreadSummary.serializer())

    /**
     * Baixa um anexo em streaming, repassando os bytes a [onChunk]. Informa a [onStart], no início, se o servidor
     * respondeu 206 (retomou do offset) ou 200 (recomeçou do zero) — o chamador precisa saber disso para o arquivo
     * parcial não receber o trecho final como se fosse o início.
     */
    suspend fun downloadAttachment(
        id: Long,
        fromByte: Long,
        onStart: suspend (resumed: Boolean) -> Unit,
        onChunk: suspend (ByteArray) -> Unit,
    ) {
        if (session.accessToken == null) refresh(null)
        // At most one renewal per download. A second 401 expires the session.
        var retriedAuth = false
        while (true) {
            val sent = session.accessToken
            // Set inside execute because the body is only readable inside that block. The renewal
            // runs after the response is closed.
            var gotAuth = false
            HttpStatement(
                HttpRequestBuilder().apply {
                    url(session.apiBase + "/attachments/$id")
                    method = HttpMethod.Get
                    if (sent != null) bearerAuth(sent)
                    // fromByte 0 asks for the whole file. The server may still answer 200 to a
                    // Range request, which onStart reports as not resumed.
                    if (fromByte > 0) header("Range", "bytes=$fromByte-")
                },
                http,
            ).execute { resp ->
                when {
                    resp.status == HttpStatusCode.Unauthorized -> gotAuth = true
                    resp.status != HttpStatusCode.OK && resp.status != HttpStatusCode.PartialContent ->
                        throw ErrorMessages.fromResponse(resp)
                    else -> {
                        // Avisa se o servidor retomou do offset (206) antes de repassar os bytes.
                        onStart(resp.status == HttpStatusCode.PartialContent)
                        copyChunks(resp.bodyAsChannel(), onChunk)
                    }
                }
            }
            if (!gotAuth) return
            if (retriedAuth) expired()
            refresh(sent)
            retriedAuth = true
        }
    }

    /** Nunca materializa mais do que o buffer do laço. */
    internal suspend fun copyChunks(channel: ByteReadChannel, onChunk: suspend (ByteArray) -> Unit) {
        // 64 * 1024 = 65536 bytes read per turn of the loop.
        val buf = ByteArray(64 * 1024)
        while (!channel.isClosedForRead) {
            val read = channel.readAvailable(buf, 0, buf.size)
            if (read < 0) break
            // The buffer is reused on every read, so onChunk gets its own copy of exactly `read`
            // bytes. Empty reads are skipped.
            if (read > 0) onChunk(buf.copyOf(read))
        }
    }

    // ---------- TUS ----------

    suspend fun createUpload(req: UploadCreateRequest): UploadCreated =
        sendJson(HttpMethod.Post, "/uploads", UploadCreateRequest.serializer(), req, UploadCreated.serializer())

    /** PUT de um trecho no offset informado. */
    suspend fun putChunk(uploadId: Long, offset: Long, bytes: ByteArray): UploadProgress =
        call(HttpMethod.Put, "/uploads/$uploadId", UploadProgress.serializer()) {
            parameter("offset", offset)
            contentType(ContentType.Application.OctetStream)
            setBody(bytes)
        }

    /** HEAD para reconsultar o offset do upload antes de retomar. */
    suspend fun headUpload(uploadId: Long): UploadProgress {
        val resp = authed(HttpMethod.Head, "/uploads/$uploadId")
        if (!resp.status.isSuccess()) throw ApiException(resp.status.value, ErrorMessages.codeFor(resp.status.value), "HEAD do upload: ${resp.status}")
        // A missing or non-numeric Upload-Offset makes the resume point unknown, so this fails
        // with 500 "internal" instead of guessing 0.
        val offset = resp.headers["Upload-Offset"]?.toLongOrNull() ?: throw ApiException(500, "internal", "Resposta sem Upload-Offset")
        // A missing Upload-Status is read as "pending".
        val st = resp.headers["Upload-Status"] ?: "pending"
        return UploadProgress(offset, st)
    }

    // ---------- Outbox ----------

    suspend fun postOutbox(req: OutboxRequest): OutboxStatus =
        sendJson(HttpMethod.Post, "/outbox", OutboxRequest.serializer(), req, OutboxStatus.serializer())

    suspend fun outboxStatus(clientUuid: String): OutboxStatus =
        call(HttpMethod.Get, "/outbox/$clientUuid", OutboxStatus.serializer())

    // ---------- Rascunhos ----------

    suspend fun drafts(): List<Draft> = call(HttpMethod.Get, "/drafts", ListSerializer(Draft.serializer()))

    suspend fun putDraft(clientUuid: String, body: DraftPut): Draft =
        sendJson(HttpMethod.Put, "/drafts/$clientUuid", DraftPut.serializer(), body, Draft.serializer())

    suspend fun deleteDraft(clientUuid: String) {
        val resp = authed(HttpMethod.Delete, "/drafts/$clientUuid")
        // 404 counts as success, so deleting a draft that is already gone does not fail.
        if (!resp.status.isSuccess() && resp.status != HttpStatusCode.NotFound) throw ErrorMessages.fromResponse(resp)
    }

    // ---------- Helpers JSON ----------

    private suspend fun <B, T> sendJson(
        method: HttpMethod, path: String, bodySerializer: KSerializer<B>, body: B, responseSerializer: KSerializer<T>,
    ): T = call(method, path, responseSerializer, json = apiJson.encodeToString(bodySerializer, body))

    /**
     * Requisição autenticada genérica que decodifica o JSON de resposta.
     */
    internal suspend fun <T> call(
        method: HttpMethod, path: String, serializer: KSerializer<T>,
        json: String? = null, block: HttpRequestBuilder.() -> Unit = {},
    ): T {
        val resp = authed(method, path) {
            // The block runs after the JSON body is set, so a setBody inside it replaces that
            // body.
            if (json != null) setBody(TextContent(json, ContentType.Application.Json))
            block()
        }
        expectOk(resp)
        return decode(resp, serializer)
    }
}
