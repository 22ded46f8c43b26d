package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.AuthResponse
import br.com.pritetec.inbox.api.DeviceInfo
import br.com.pritetec.inbox.api.LoginRequest
import br.com.pritetec.inbox.api.MemoryKeyValueStore
import br.com.pritetec.inbox.api.SessionManager
import br.com.pritetec.inbox.platform.SecretStore
import io.ktor.client.engine.cio.CIO
import java.net.ServerSocket

/** O stub rodando nesta JVM numa porta livre de 127.0.0.1, e clientes do app apontados para ele. */
class StubRig(accessTtlSeconds: Long = 300) : AutoCloseable {
    val settings = StubSettings(port = ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }, accessTtlSeconds = accessTtlSeconds)
    private val started = startStub(settings)
    val state: StubState = started.second
    val url = "http://127.0.0.1:${settings.port}"

    /** Um aparelho novo do app: sessão e ApiClient próprios, ainda sem login. */
    fun device(): Device = Device(url)

    /** Um aparelho já logado como o primeiro usuário. */
    suspend fun admin(): Device = device().also { it.login(settings.email, settings.password) }

    override fun close() = started.first.stop(100, 1000)
}

class MemorySecrets : SecretStore {
    private val map = mutableMapOf<String, String>()
    override fun get(key: String) = map[key]
    override fun put(key: String, value: String) { map[key] = value }
    override fun remove(key: String) { map.remove(key) }
}

class Device(url: String) {
    val session = SessionManager(MemoryKeyValueStore(), MemorySecrets()).apply { setServerUrl(url) }
    val api = ApiClient(CIO.create(), session)

    suspend fun login(email: String, password: String): AuthResponse =
        api.login(LoginRequest(email, password, device = DeviceInfo("linux", "teste", session.deviceKey)))
}

/** Corpo de um teste: o stub sobe, [block] roda com ele e o stub desce. */
fun withStub(accessTtlSeconds: Long = 300, block: suspend (StubRig) -> Unit) =
    kotlinx.coroutines.runBlocking { StubRig(accessTtlSeconds).use { block(it) } }

/** Base local do app num arquivo temporário, como a do desktop. */
fun tempDatabase(): br.com.pritetec.inbox.db.LocalDatabase =
    br.com.pritetec.inbox.platform.openDesktopDatabase(java.io.File(kotlin.io.path.createTempDirectory("stub-db").toFile(), "inbox.db"))

/** O app inteiro (AppController) ligado ao stub e logado como o primeiro usuário; a sessão corre em [scope]. */
suspend fun StubRig.app(scope: kotlinx.coroutines.CoroutineScope): br.com.pritetec.inbox.app.AppController {
    val dir = kotlin.io.path.createTempDirectory("stub-app").toFile()
    val app = br.com.pritetec.inbox.app.AppController(
        br.com.pritetec.inbox.platform.openDesktopDatabase(java.io.File(dir, "inbox.db")), CIO.create(), MemorySecrets(),
        br.com.pritetec.inbox.platform.DesktopFileStore(dir.path), object : br.com.pritetec.inbox.platform.Notifier {
            override fun notify(title: String, body: String, threadId: Long?) = Unit
        }, scope,
    )
    app.session.setServerUrl(url)
    app.api.login(LoginRequest(settings.email, settings.password, device = DeviceInfo("linux", "teste")))
    return app
}

/** Corpo de um teste com o app inteiro: [block] recebe o stub e o AppController logado. */
fun withApp(block: suspend (StubRig, br.com.pritetec.inbox.app.AppController) -> Unit) = withStub { rig ->
    val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default)
    try { block(rig, rig.app(scope)) } finally { scope.coroutineContext[kotlinx.coroutines.Job]?.cancel() }
}

/** Um projeto com uma caixa, criados pelo app como um administrador faria; devolve (projeto, conta). */
suspend fun projectWithMailbox(app: br.com.pritetec.inbox.app.AppController, slug: String = "loja"): Pair<Long, Long> {
    val admin = br.com.pritetec.inbox.data.AdminRepository(app)
    val p = admin.createProject(br.com.pritetec.inbox.api.ProjectCreateRequest(slug, "Loja", "$slug.com.br"))
    val a = admin.createAccount(br.com.pritetec.inbox.api.AccountCreateRequest(
        "contato@$slug.com.br", "Contato", p.id, "imap.$slug.com.br", smtpHost = "smtp.$slug.com.br", username = "contato@$slug.com.br", password = "segredo"))
    return p.id to a.id
}

/** Alguém de fora escreve para [to]: a mensagem sai da conta [fromAccount] deste servidor. */
suspend fun StubRig.mailFromOutside(app: br.com.pritetec.inbox.app.AppController, fromAccount: Long, to: String, subject: String, text: String): Long =
    app.api.postOutbox(br.com.pritetec.inbox.api.OutboxRequest(java.util.UUID.randomUUID().toString(), fromAccount,
        to = listOf(br.com.pritetec.inbox.api.Address(null, to)), subject = subject, text = text)).threadId!!
