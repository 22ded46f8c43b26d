package br.com.pritetec.inbox.jobs

import br.com.pritetec.inbox.api.RealtimeStatus
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.platform.DesktopFileStore
import br.com.pritetec.inbox.platform.DesktopPlatformActions
import br.com.pritetec.inbox.platform.Notifier
import br.com.pritetec.inbox.platform.openDesktopDatabase
import br.com.pritetec.inbox.stubs.MemorySecrets
import br.com.pritetec.inbox.stubs.StubRig
import br.com.pritetec.inbox.ui.LoginViewModel
import br.com.pritetec.inbox.ui.main.MainViewModel
import io.ktor.client.engine.cio.CIO
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withTimeout

/**
 * The program as MainKt joins it (AppController over inbox.db in a temp data dir, the desktop
 * platform actions), pointed at the backend stand-in running in this JVM.
 */
class JobRig : AutoCloseable {
    val stub = StubRig()
    val dataDir: File = createTempDirectory("inbox-job").toFile()
    /** The view models' scope: the window's, on the UI thread, as rememberCoroutineScope gives them. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val notices = mutableListOf<Pair<String, String>>()
    val platform = DesktopPlatformActions(dataDir)
    val app = AppController(
        openDesktopDatabase(File(dataDir, "inbox.db")), CIO.create(), MemorySecrets(), DesktopFileStore(dataDir.path),
        object : Notifier {
            override fun notify(title: String, body: String, threadId: Long?) { synchronized(notices) { notices += title to body } }
        },
        appScope,
    )

    /** Signs in on the login screen's view model, as the user does, and opens the main screen's. */
    suspend fun signIn(): MainViewModel {
        val login = LoginViewModel(app, platform, scope)
        login.update { copy(serverUrl = stub.url, email = stub.settings.email, password = stub.settings.password) }
        login.submit()
        // The session's work (prefs of this user, realtime) starts a moment after the user is set.
        until { app.session.user != null && app.realtime.status.value == RealtimeStatus.Connected }
        return MainViewModel(app, platform, scope)
    }

    override fun close() {
        scope.cancel()
        appScope.cancel()
        stub.close()
    }
}

/** Polls [ok] until it holds (20 s at most: a loaded CI machine starts the WebView slowly). */
suspend fun until(ok: suspend () -> Boolean) = withTimeout(20_000) { while (!ok()) delay(20) }

/** A job test body: the stub and the program start, [block] runs on the UI thread as the user's acts do, both stop. */
fun job(block: suspend JobRig.() -> Unit) = runBlocking(Dispatchers.Swing) { JobRig().use { it.block() } }
