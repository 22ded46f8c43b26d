package br.com.pritetec.inbox.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * Enquanto o app mantém a janela escondida ([hidden]), um pedido do sistema para mostrá-la (a
 * janela reaparece, é restaurada ou ativada por fora do app) vira [onShow], para que o estado de
 * visibilidade do Compose acompanhe o que o sistema fez.
 */
@Composable
fun FollowSystemShow(window: Window, hidden: Boolean, onShow: () -> Unit) {
    val show by rememberUpdatedState(onShow)
    DisposableEffect(window, hidden) {
        // Visible window: the Compose state already says so, nothing to follow.
        if (!hidden) return@DisposableEffect onDispose { }
        val windowEvents = object : WindowAdapter() {
            override fun windowDeiconified(e: WindowEvent?) = show()
            override fun windowActivated(e: WindowEvent?) = show()
        }
        val shown = object : ComponentAdapter() {
            override fun componentShown(e: ComponentEvent?) = show()
        }
        window.addWindowListener(windowEvents)
        window.addComponentListener(shown)
        onDispose {
            window.removeWindowListener(windowEvents)
            window.removeComponentListener(shown)
        }
    }
}
