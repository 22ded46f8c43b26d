package br.com.pritetec.inbox.jobs

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.OutboxRequest
import br.com.pritetec.inbox.api.RealtimeStatus
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.app.wakeUp
import br.com.pritetec.inbox.desktop.ShowRequests
import br.com.pritetec.inbox.desktop.TrayBadgePainter
import br.com.pritetec.inbox.platform.Autostart
import br.com.pritetec.inbox.platform.DesktopFileStore
import br.com.pritetec.inbox.platform.DesktopNotifier
import br.com.pritetec.inbox.platform.acquireSingleInstanceLock
import br.com.pritetec.inbox.platform.openDesktopDatabase
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.stubs.MemorySecrets
import br.com.pritetec.inbox.stubs.mailFromOutside
import br.com.pritetec.inbox.ui.LoginViewModel
import br.com.pritetec.inbox.ui.WebViewSelfTest
import br.com.pritetec.inbox.ui.main.MainViewModel
import br.com.pritetec.inbox.ui.main.runShortcut
import io.ktor.client.engine.cio.CIO
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Jobs 1–7: the process, its window and the system. The tests run without an AWT display, as
 * Xvfb has no system tray: MainKt's window and Tray are left out, their parts are driven here.
 */
class ProcessJobsTest {
    @Test
    fun theWebViewSelfTestPassesUnderTheDisplay() {
        // MainKt writes this report to the --webview-selftest file and exits 0 when it starts with OK.
        val report = WebViewSelfTest.run()
        assertEquals("OK", report.lines().first(), report)
    }

    @Test
    fun theAutostartEntryStartsTheInstalledProgramHidden() {
        System.setProperty("jpackage.app-path", "/opt/wes-inbox/bin/WeS Inbox")
        try {
            val exec = Autostart.desktopEntry(Autostart.launchCommand()).lines().first { it.startsWith("Exec=") }
            assertEquals("Exec=\"/opt/wes-inbox/bin/WeS Inbox\" --hidden", exec)
        } finally {
            System.clearProperty("jpackage.app-path")
        }
    }

    @Test
    fun aSecondStartAsksTheRunningOneToShowItsWindow() = runBlocking {
        val dataDir = createTempDirectory("inbox-lock").toFile()
        assertNotNull(acquireSingleInstanceLock(dataDir))
        // Before the first instance listens there is no one to ask.
        assertFalse(ShowRequests.askRunning(dataDir))
        ShowRequests.listen(dataDir)
        // The second start finds the lock held, asks the first one and exits.
        assertNull(acquireSingleInstanceLock(dataDir))
        val shown = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { ShowRequests.requests.first() } }
        assertTrue(ShowRequests.askRunning(dataDir))
        shown.await()
    }

    @Test
    fun theTrayCountsTheUnreadMailAndItsClickOpensTheLastNotifiedOne() = job {
        val tray = DesktopNotifier()
        val balloons = mutableListOf<String>()
        tray.sink = { _, body -> synchronized(balloons) { balloons += body } }
        val app = appWith(tray)
        signInOn(stub.url, app)
        val main = MainViewModel(app, platform, scope)
        until { app.unread.value == 4 }
        val badge = TrayBadgePainter(solidIcon(), app.unread.value).pixels()
        assertEquals(Color(0xFFD32F2F), badge[30, 9])
        assertEquals(Color.Blue, TrayBadgePainter(solidIcon(), 0).pixels()[30, 9])
        val equipe = app.accounts.value.first { it.email.startsWith("equipe@") }.id
        // "Pausar notificações" in the tray menu: mail then gives no balloon. Once the second one
        // is being handled, the first one's turn is over and the pause can end.
        val arrived = mutableListOf<String>()
        scope.launch(start = CoroutineStart.UNDISPATCHED) { app.newMail.collect { synchronized(arrived) { arrived += it.subject } } }
        app.prefs.setBool("notifications_paused", true)
        stub.mailFromOutside(app, equipe, stub.settings.email, "Durante a pausa", "Sem aviso.")
        stub.mailFromOutside(app, equipe, stub.settings.email, "Ainda na pausa", "Sem aviso.")
        until { synchronized(arrived) { "Ainda na pausa" in arrived } }
        app.prefs.setBool("notifications_paused", false)
        stub.mailFromOutside(app, equipe, stub.settings.email, "Reunião amanhã", "Às 9h.")
        until { synchronized(balloons) { "Reunião amanhã" in balloons } }
        assertFalse("Durante a pausa" in balloons)
        // A click on the icon opens the last mail the tray told about (MainKt's Tray onAction).
        tray.lastThreadId?.let { app.openThreadRequests.tryEmit(it) }
        until { main.reader.value.detail?.thread?.subject == "Reunião amanhã" }
    }

    @Test
    fun quittingWithASendStillInTheQueueAsksFirst() = job {
        val main = signIn()
        var quits = 0
        app.quitHandler = { quits++ }
        until { app.accounts.value.isNotEmpty() }
        // Offline: the send waits in the queue.
        stub.close()
        val account = app.accounts.value.first().id
        app.queue.enqueue(OutboxRequest(UUID.randomUUID().toString(), account, to = listOf(Address(null, "x@exemplo.com.br")), subject = "Fila", text = "t"), null)
        assertTrue(runShortcut(main, ShortcutAction.Quit))
        assertEquals(1, main.quitConfirm.value)
        main.confirmQuit(false)
        assertEquals(null to 0, main.quitConfirm.value to quits)
        main.requestQuit()
        main.confirmQuit(true)
        assertEquals(1, quits)
    }

    @Test
    fun focusingTheWindowReconnectsTheLiveChannelWithoutWaitingForTheRetry() = job {
        Relay(stub.settings.port).use { relay ->
            signInOn(relay.url, app)
            until { app.realtime.status.value == RealtimeStatus.Connected }
            relay.cut()
            until { app.realtime.status.value == RealtimeStatus.Disconnected }
            // Retries come after 1 s and 2 s more: the one after that waits 4 s.
            delay(3_500)
            relay.down = false
            wakeUp(app)
            withTimeout(1_500) { while (app.realtime.status.value != RealtimeStatus.Connected) delay(20) }
        }
    }

    @Test
    fun startWithTheSystemWritesAndRemovesTheAutostartEntry() = job {
        val home = System.getProperty("user.home")
        System.setProperty("user.home", dataDir.path)
        try {
            val entry = File(System.getenv("XDG_CONFIG_HOME") ?: "${dataDir.path}/.config", "autostart/wes-inbox.desktop")
            // ☰ → "Iniciar com o sistema", on and off again.
            assertTrue(platform.setStartWithSystem(true))
            assertTrue(platform.isStartWithSystem() && entry.readText().startsWith("[Desktop Entry]"))
            assertTrue(platform.setStartWithSystem(false))
            assertFalse(platform.isStartWithSystem() || entry.exists())
        } finally {
            System.setProperty("user.home", home)
        }
    }
}

/** The program as MainKt builds it, with the tray's [notifier]. */
private fun JobRig.appWith(notifier: DesktopNotifier): AppController {
    val dir = createTempDirectory("inbox-tray").toFile()
    return AppController(openDesktopDatabase(File(dir, "inbox.db")), CIO.create(), MemorySecrets(), DesktopFileStore(dir.path), notifier, appScope)
}

/** Signs [into] in on [server] as the stub's first user, through the login screen's view model. */
private suspend fun JobRig.signInOn(server: String, into: AppController) {
    val login = LoginViewModel(into, platform, scope)
    login.update { copy(serverUrl = server, email = stub.settings.email, password = stub.settings.password) }
    login.submit()
    until { into.session.user != null }
}

private fun solidIcon() = ImageBitmap(32, 32).also { Canvas(it).drawRect(0f, 0f, 32f, 32f, Paint().apply { color = Color.Blue }) }

private fun TrayBadgePainter.pixels() = ImageBitmap(32, 32).also { bitmap ->
    CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(bitmap), Size(32f, 32f)) { draw(size) }
}.toPixelMap()

/** A loopback relay to the stub; [cut] drops every connection and refuses new ones while [down]. */
private class Relay(port: Int) : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val open = CopyOnWriteArrayList<Socket>()
    val url = "http://127.0.0.1:${server.localPort}"
    @Volatile var down = false

    init {
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                if (down) { client.close(); continue }
                val upstream = Socket(InetAddress.getLoopbackAddress(), port)
                open += listOf(client, upstream)
                pipe(client, upstream)
                pipe(upstream, client)
            }
        }
    }

    private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
        runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
        from.close()
        to.close()
    }

    fun cut() {
        down = true
        open.forEach { it.close() }
        open.clear()
    }

    override fun close() {
        server.close()
        cut()
    }
}
