package br.com.pritetec.inbox

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.AuthResponse
import br.com.pritetec.inbox.api.KeyValueStore
import br.com.pritetec.inbox.api.MemoryKeyValueStore
import br.com.pritetec.inbox.api.SessionManager
import br.com.pritetec.inbox.api.User
import br.com.pritetec.inbox.platform.MemorySecretStore
import br.com.pritetec.inbox.platform.SecretStore
import br.com.pritetec.inbox.platform.desktopHttpEngine
import br.com.pritetec.inbox.db.LocalDatabase
import br.com.pritetec.inbox.platform.openDesktopDriver
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** A request the loopback server received. */
class Call(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: String) {
    val auth: String? get() = headers["authorization"]
}

/** What the loopback server answers. */
class Reply(val status: Int, val body: String = "", val headers: Map<String, String> = emptyMap())

fun json(body: String, status: Int = 200) = Reply(status, body, mapOf("Content-Type" to "application/json"))

/** The answer of the real server for a route it does not have. */
val ROUTE_MISSING = json("""{"error":{"code":"not_found","message":"Rota inexistente."}}""", 404)

/**
 * A small HTTP server on the loopback interface, on a free port, standing in for the backend.
 * Routes are "METHOD /path" (path without the query); unknown routes answer [ROUTE_MISSING].
 */
class Loopback : AutoCloseable {
    private val pool = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val routes = ConcurrentHashMap<String, (Call) -> Reply>()
    val calls = CopyOnWriteArrayList<Call>()

    init {
        server.executor = pool
        server.createContext("/") { ex ->
            val call = Call(
                ex.requestMethod, ex.requestURI.path, ex.requestURI.rawQuery,
                ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.first() },
                ex.requestBody.readBytes().decodeToString(),
            )
            calls += call
            val reply = runCatching { (routes["${call.method} ${call.path}"] ?: { ROUTE_MISSING })(call) }
                .getOrElse { Reply(500, it.toString()) }
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val bytes = reply.body.encodeToByteArray()
            if (call.method == "HEAD") {
                ex.sendResponseHeaders(reply.status, -1)
            } else {
                ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
            }
            ex.close()
        }
        server.start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun on(route: String, handler: (Call) -> Reply) {
        routes[route] = handler
    }

    fun count(route: String): Int = calls.count { "${it.method} ${it.path}" == route }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }
}

val ANA = User(id = 1, name = "Ana", email = "ana@empresa.com")

const val ANA_JSON = """{"id":1,"name":"Ana","email":"ana@empresa.com"}"""

fun authJson(access: String, refresh: String) =
    """{"access_token":"$access","refresh_token":"$refresh","user":$ANA_JSON}"""

/** Session and API client as AppController joins them, pointed at [server], signed in as Ana. */
fun signedIn(
    server: Loopback,
    kv: KeyValueStore = MemoryKeyValueStore(),
    secrets: SecretStore = MemorySecretStore(),
    now: (() -> Long)? = null,
): ApiClient {
    val session = SessionManager(kv, secrets)
    session.setServerUrl(server.url)
    session.saveAuth(AuthResponse(accessToken = "a1", refreshToken = "r1", user = ANA))
    return if (now == null) ApiClient(desktopHttpEngine(), session) else ApiClient(desktopHttpEngine(), session, now)
}

/** inbox.db in [dir] as openDesktopDatabase opens it, with its driver kept to close before the folder goes. */
class TestDb(dir: File) : AutoCloseable {
    private val driver = openDesktopDriver(File(dir, "inbox.db"))
    val db = LocalDatabase(driver)
    override fun close() = driver.close()
}

/** Waits, up to 10 s, for something another coroutine or the server does. */
suspend fun until(what: () -> Boolean) = withTimeout(10_000) { while (!what()) delay(20) }

/** Cancels the scope and waits for its coroutines, so nothing touches the database afterwards. */
fun CoroutineScope.stop() {
    val job = coroutineContext[Job]!!
    runBlocking { job.cancelAndJoin() }
}
