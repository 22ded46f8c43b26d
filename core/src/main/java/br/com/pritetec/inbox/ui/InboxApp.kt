/*
 * Builds the root Compose UI. InboxApp collects device settings, reports the window width and the
 * system dark mode back to the device, and wraps everything in the theme and in composition locals
 * for icons, shortcuts and a narrow-window flag. AppRoot follows the session's auth state to show
 * either the login screen or the main screen. It creates one view model per state and passes the
 * current main view model, or null, to onMain. It also sends each app notice to one of two
 * snackbar hosts.
 */
package br.com.pritetec.inbox.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import br.com.pritetec.inbox.api.AuthState
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.app.Notice
import br.com.pritetec.inbox.shortcuts.LocalShortcutMap
import br.com.pritetec.inbox.ui.components.FloatingSnackbarHost
import br.com.pritetec.inbox.ui.components.LocalIconImages
import br.com.pritetec.inbox.ui.components.LocalNarrowWindow
import br.com.pritetec.inbox.ui.components.NARROW_WINDOW
import br.com.pritetec.inbox.ui.main.MainScreen
import br.com.pritetec.inbox.ui.main.MainViewModel
import br.com.pritetec.inbox.ui.theme.BrandBackground
import br.com.pritetec.inbox.ui.theme.InboxTheme
import kotlinx.coroutines.launch

/** Raiz de toda a UI: publica tema, lookups e ponte de plataforma. */
@Composable
fun InboxApp(
    app: AppController,
    platform: PlatformActions,
    onMain: (MainViewModel?) -> Unit = {},
) {
    // Preferências são estado global observável: mudá-las reconfigura o app inteiro ao vivo.
    val settings by app.device.settings.collectAsState()
    // maxWidth from this box sets both the device width and the narrow-window flag below.
    androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxSize()) {
        // A largura da janela e o tema do sistema são repassados ao dispositivo.
        val width = maxWidth.value.toInt()
        val systemDark = androidx.compose.foundation.isSystemInDarkTheme()
        // SideEffect runs after every committed composition, so the device only sees values from a
        // successful frame; toInt truncates the dp width, e.g. 599.6 dp becomes 599.
        SideEffect {
            app.device.setWindowWidth(width)
            app.device.systemDark = systemDark
        }
    InboxTheme(settings) {
        // Atalhos globais observáveis, publicados via CompositionLocal.
        val shortcuts by app.shortcuts.map.collectAsState()
        CompositionLocalProvider(
            LocalIconImages provides app.iconImages,
            LocalShortcutMap provides shortcuts,
            LocalNarrowWindow provides (maxWidth < NARROW_WINDOW),
        ) { AppRoot(app, platform, onMain) }
    }
    }
}

/**
 * Mostra um aviso. Se o aviso tem ação, ela roda quando o botão é tocado.
 */
private suspend fun showNotice(host: SnackbarHostState, notice: Notice) {
    val action = notice.action
    // A notice without an action uses the default snackbar duration, and its result is ignored.
    if (action == null) {
        host.showSnackbar(notice.text)
        return
    }
    // Notices with an action stay up longer, and the action runs only on ActionPerformed, not on
    // dismissal or timeout.
    val result =
        host.showSnackbar(notice.text, action.label, duration = SnackbarDuration.Long)
    if (result == SnackbarResult.ActionPerformed) action.run()
}

@Composable
private fun AppRoot(app: AppController, platform: PlatformActions, onMain: (MainViewModel?) -> Unit) {
    val auth by app.session.state.collectAsState()
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Avisos do app: notice.corner escolhe o host do canto, senão o do rodapé; cada aviso roda em sua própria corrotina.
    val snackbar = androidx.compose.runtime.remember { SnackbarHostState() }
    val corner = androidx.compose.runtime.remember { SnackbarHostState() }
    // Keyed on Unit, this collects for as long as AppRoot stays composed; launching each notice
    // separately keeps a suspended showSnackbar from blocking later messages, which each host then
    // queues.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        app.messages.collect { notice ->
            launch { showNotice(if (notice.corner) corner else snackbar, notice) }
        }
    }

    BrandBackground {
        Surface(
            Modifier.fillMaxSize(),
            color = androidx.compose.ui.graphics.Color.Transparent,
            contentColor = MaterialTheme.colorScheme.onBackground,
        ) {
            Box(Modifier.fillMaxSize()) {
                when (val a = auth) {
                    is AuthState.LoggedOut -> {
                        // Unkeyed remember keeps one LoginViewModel while the logged-out branch
                        // stays composed.
                        val vm = androidx.compose.runtime.remember { LoginViewModel(app, platform, scope) }
                        // Tells the caller there is no main view model while logged out.
                        androidx.compose.runtime.LaunchedEffect(Unit) { onMain(null) }
                        LoginScreen(vm, a.expired, a.moved)
                    }
                    is AuthState.LoggedIn -> {
                        // Keyed by user id, so a different user gets a fresh MainViewModel, while
                        // a repeated LoggedIn for the same user keeps the existing one.
                        val model = androidx.compose.runtime.remember(a.user.id) { MainViewModel(app, platform, scope) }
                        // Keyed by model, so onMain fires once for each new view model.
                        androidx.compose.runtime.LaunchedEffect(model) { onMain(model) }
                        MainScreen(model)
                    }
                }
                // Placed after the screens in the Box, so both hosts draw on top of them.
                FloatingSnackbarHost(snackbar)
                // Avisos do canto, no canto inferior direito.
                FloatingSnackbarHost(corner, androidx.compose.ui.Alignment.BottomEnd)
            }
        }
    }
}
