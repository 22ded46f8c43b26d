@file:JvmName("MainKt")

package br.com.pritetec.inbox.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberTrayState
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.app.wakeUp
import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.platform.DesktopFileStore
import br.com.pritetec.inbox.platform.DesktopNotifier
import br.com.pritetec.inbox.platform.DesktopPlatformActions
import br.com.pritetec.inbox.platform.DesktopSecretStore
import br.com.pritetec.inbox.platform.acquireSingleInstanceLock
import br.com.pritetec.inbox.platform.desktopDataDir
import br.com.pritetec.inbox.platform.desktopHttpEngine
import br.com.pritetec.inbox.platform.openDesktopDatabase
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.ShortcutBridge
import br.com.pritetec.inbox.ui.InboxApp
import br.com.pritetec.inbox.ui.WebViewSelfTest
import br.com.pritetec.inbox.ui.main.MainViewModel
import br.com.pritetec.inbox.ui.main.handleListKey
import br.com.pritetec.inbox.ui.main.handleShortcut
import br.com.pritetec.inbox.ui.main.runShortcut
import java.awt.Toolkit
import java.awt.Window as AwtWindow
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.nio.channels.FileLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.jetbrains.skia.Image

@Suppress("SpellCheckingInspection")
private const val QUIT_GRACE_MS = 5000L

@Suppress("SpellCheckingInspection")
private const val EXIT_GRACE_MS = 3000L

private const val KEY_TRAY_NOTICE_SHOWN = "tray_notice_shown"

/**
 * No Linux troca o nome de classe da aplicação no Toolkit (o WM_CLASS da janela) por reflexão
 * no campo privado awtAppClassName. Falha só é avisada no stderr.
 */
private fun linuxWindowClass() {
    // A missing os.name counts as not Linux.
    if (!(System.getProperty("os.name") ?: "").lowercase().contains("linux")) return
    runCatching {
        val toolkit = Toolkit.getDefaultToolkit()
        val field = toolkit.javaClass.getDeclaredField("awtAppClassName")
        field.isAccessible = true
        field.set(toolkit, "wes-inbox-WeS_Inbox")
    }.onFailure { System.err.println("WeS Inbox: não deu para trocar o WM_CLASS da janela ($it)") }
}

/**
 * !! fails startup with a NullPointerException when icon.png is not on the classpath.
 */
private fun loadIcon(): ImageBitmap =
    Thread.currentThread().contextClassLoader.getResourceAsStream("icon.png")!!
        .use { it.readBytes() }.let { Image.makeFromEncoded(it) }.toComposeImageBitmap()

fun main(args: Array<String>) {
    // --webview-selftest=<arquivo>: grava o relatório do autoteste do webview e sai (0 se OK).
    args.firstOrNull { it.startsWith("--webview-selftest=") }?.let {
        // Takes everything after the first '=', so a path may itself contain '=':
        // "--webview-selftest=/tmp/a=b.txt" writes to "/tmp/a=b.txt".
        val file = File(it.substringAfter('='))
        val report = WebViewSelfTest.run()
        file.writeText(report)
        // Exits before the data dir and the instance lock are touched, so the self-test can run
        // while another instance is open.
        exitProcess(if (report.startsWith("OK")) 0 else 1)
    }

    // Set before application creates any window, so the first window is already built with this
    // layer type.
    System.setProperty("compose.layers.type", "WINDOW")
    // Runs before any window exists, so every window is created with the changed class name.
    linuxWindowClass()

    val dataDir = desktopDataDir()
    // Comes before createApp, so a second instance exits without ever opening inbox.db.
    val lock = singleInstance(dataDir)
    // --hidden só esconde a janela quando há bandeja para trazê-la de volta.
    val hidden = args.contains("--hidden") && isTraySupported

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val notifier = DesktopNotifier()
    val platform = DesktopPlatformActions(dataDir)
    val app = createApp(dataDir, notifier, scope)
    val baseIcon = loadIcon()

    // With exitProcessOnExit = false, application returns after exitApplication and the watchdog
    // and exitProcess below still run.
    application(exitProcessOnExit = false) {
        var showWindow by remember { mutableStateOf(!hidden) }
        var mainVm by remember { mutableStateOf<br.com.pritetec.inbox.ui.main.MainViewModel?>(null) }
        var compose by remember { mutableStateOf<AwtWindow?>(null) }
        // Read into a local so the null check can smart-cast the delegated state.
        val composeNow = compose
        if (composeNow != null) FollowSystemShow(composeNow, !showWindow) { showWindow = true }
        val unread by app.unread.collectAsState()
        val prefsJson by app.prefs.prefs.collectAsState()
        // Keyed on prefsJson, so paused is read again each time the prefs flow emits.
        val paused = remember(prefsJson) { app.prefs.bool("notifications_paused", false) }
        val trayState = rememberTrayState()
        val windowState = androidx.compose.ui.window.rememberWindowState(width = 1360.dp, height = 840.dp)

        // pedido de outra instância para mostrar a janela.
        LaunchedEffect(Unit) {
            ShowRequests.requests.collect {
                // Clears minimization as well, because a window that is visible but minimized
                // would otherwise stay down.
                windowState.isMinimized = false
                showWindow = true
            }
        }

        // as notificações do app saem como balão da bandeja.
        LaunchedEffect(trayState) {
            notifier.sink = { title, body ->
                trayState.sendNotification(androidx.compose.ui.window.Notification(title, body, androidx.compose.ui.window.Notification.Type.Info))
            }
        }

        // Kept across recompositions, so the tray item, the mac menu and quitHandler share one
        // lambda. It releases resources before the composition is torn down.
        val requestQuit = remember(app) {
            {
                quitApp(app, scope, lock)
                exitApplication()
            }
        }
        // Cmd+Q / menu Quit do mac -> mesmo caminho de saída.
        macIntegration(requestQuit)
        app.quitHandler = requestQuit

        // Com bandeja, fechar só esconde a janela e avisa uma vez; sem bandeja, minimiza.
        val requestClose = remember(app, trayState, windowState) {
            {
                if (isTraySupported) {
                    showWindow = false
                    tellAboutTrayOnce(app, trayState)
                } else {
                    // Without a tray, hiding would leave no way to bring the window back, so it is
                    // only minimized.
                    windowState.isMinimized = true
                }
            }
        }

        if (isTraySupported) {
            Tray(
                icon = remember(unread) { TrayBadgePainter(baseIcon, unread) },
                state = trayState,
                tooltip = if (unread > 0) "WeS Inbox: $unread não lidas" else "WeS Inbox",
                // abre a janela e, se houver, o último e-mail notificado.
                onAction = {
                    showWindow = true
                    notifier.lastThreadId?.let { app.openThreadRequests.tryEmit(it) }
                    notifier.lastThreadId = null
                },
                menu = {
                    Item("Abrir", onClick = { showWindow = true })
                    Item("Novo e-mail", onClick = { showWindow = true; mainVm?.newMessage() })
                    CheckboxItem(
                        "Pausar notificações",
                        checked = paused,
                        onCheckedChange = { app.prefs.setBool("notifications_paused", it) }
                    )
                    Separator()
                    Item("Sair", onClick = requestQuit)
                }
            )
        }

        Window(
            onCloseRequest = requestClose,
            state = windowState,
            visible = showWindow,
            title = if (unread > 0) "WeS Inbox ($unread)" else "WeS Inbox",
            icon = BitmapPainter(baseIcon),
            onPreviewKeyEvent = { e -> DeleteKeyTrace.compose("Compose recebeu", e); handleShortcut(mainVm, e) },
            onKeyEvent = { e -> DeleteKeyTrace.compose("chegou à lista", e); handleListKey(mainVm, e) }
        ) {
            LaunchedEffect(window) {
                watchWindow(window, app, dataDir) { mainVm }
                platform.owner = window
            }
            // Storing the window triggers a recomposition, and only then is FollowSystemShow set
            // up.
            LaunchedEffect(window) { compose = window }
            InboxApp(app, platform, onMain = {
                bindWebViewShortcuts(it)
                mainVm = it
            })
        }
    }

    // se a JVM não sair sozinha dentro do prazo, o watchdog força a parada.
    forceExitAfter(EXIT_GRACE_MS)
    // exitProcess runs the shutdown hooks; if they hang, the watchdog armed just above halts after
    // 3000 ms.
    exitProcess(0)
}

/**
 * Liga os atalhos e a ativação de áreas vindos do webview ao view model atual; com null, desliga.
 */
private fun bindWebViewShortcuts(vm: MainViewModel?) {
    // With a null vm both hooks become null, and shortcuts from the webview do nothing.
    ShortcutBridge.dispatch = vm?.let { v -> { action: ShortcutAction -> runShortcut(v, action) } }
    ShortcutBridge.activate = vm?.let { v -> { area: FontArea -> v.screen.focusArea(area) } }
}

/**
 * Comportamento da janela: acorda o app ao ganhar foco, instala o rastreio de teclas e mantém o
 * teclado dentro da janela.
 */
internal fun watchWindow(window: AwtWindow, app: AppController, dataDir: File, vm: () -> MainViewModel?) {
    wakeOnFocus(window, app)
    DeleteKeyTrace.install(dataDir, window, vm)
    keepKeyboardInWindow(window)
}

private fun wakeOnFocus(window: AwtWindow, app: AppController) {
    window.addWindowFocusListener(object : WindowAdapter() {
        override fun windowGainedFocus(e: WindowEvent?) { wakeUp(app) }
    })
}

/**
 * Uma instância por datadir. Sem o lock, pede à instância aberta que mostre a janela e termina;
 * se ela não responder, avisa no stderr.
 */
private fun singleInstance(dataDir: File): FileLock {
    // null means another instance holds the lock. This one exits with 0 whether or not that
    // instance answered.
    val lock = acquireSingleInstanceLock(dataDir) ?: run {
        if (!ShowRequests.askRunning(dataDir)) System.err.println("O WeS Inbox já está aberto (veja o ícone na bandeja).")
        exitProcess(0)
    }
    // Only the lock holder listens, so show requests always reach a single instance.
    ShowRequests.listen(dataDir)
    return lock
}

/**
 * Encerramento: arma o watchdog e libera cada recurso em runCatching, para que uma falha não
 * impeça as demais.
 */
private fun quitApp(app: AppController, scope: CoroutineScope, lock: FileLock) {
    // Armed first, so a release step that blocks cannot keep the process alive beyond 5000 ms.
    forceExitAfter(QUIT_GRACE_MS)
    runCatching { app.realtime.stop() }
    // The scope uses a SupervisorJob, so this is the one place that stops all of its children at
    // once.
    runCatching { scope.cancel() }
    runCatching { app.api.http.close() }
    runCatching { lock.release() }
}

/** Thread daemon que interrompe a JVM com halt depois do prazo dado. */
private fun forceExitAfter(after: Long) {
    // Daemon, so the sleeping thread never keeps the JVM up by itself. halt skips shutdown hooks
    // and always ends with status 0.
    thread(isDaemon = true, name = "wes-exit-watchdog") { Thread.sleep(after); Runtime.getRuntime().halt(0) }
}

private fun createApp(dataDir: File, notifier: DesktopNotifier, scope: CoroutineScope): AppController {
    val database = openDesktopDatabase(File(dataDir, "inbox.db"))

    val httpEngine = desktopHttpEngine()

    val store = DesktopSecretStore(dataDir.absolutePath)

    val files = DesktopFileStore(dataDir.absolutePath)
    return AppController(database, httpEngine, store, files, notifier, scope)
}

/**
 * Avisa uma única vez que o app continua rodando na bandeja.
 */
private fun tellAboutTrayOnce(app: AppController, trayState: androidx.compose.ui.window.TrayState) {
    if (app.kv.get(KEY_TRAY_NOTICE_SHOWN) == "1") return

    // Stored before sending, so the notice is not repeated even if sending fails.
    app.kv.put(KEY_TRAY_NOTICE_SHOWN, "1")
    trayState.sendNotification(
        androidx.compose.ui.window.Notification("WeS Inbox",
            "Continua rodando na bandeja. Para fechar de vez: Sair no menu do ícone, ☰ → Sair do WeS Inbox ou Ctrl+Q.",
        )
    )
}
