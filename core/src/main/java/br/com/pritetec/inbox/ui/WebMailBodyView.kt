/*
 * Renders a message's HTML body in a JavaFX web view embedded in Compose through a Swing panel,
 * and falls back to another view when JavaFX is unavailable. The composable keeps one holder per
 * message id. It pushes the latest callbacks and font area into the holder on every recomposition
 * and asks it to load the HTML. The holder does all web view work on the FX thread, in the order
 * it was queued. Height reports from the page resize the panel.
 */
package br.com.pritetec.inbox.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.html.MailDocument
import br.com.pritetec.inbox.ui.theme.LocalFontArea

import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene

class WebMailBodyView(private val fallback: MailBodyView) : MailBodyView {

    @Composable
    override fun Show(
        message: Message,
        document: MailDocument,
        onLink: (String) -> Unit,
        onWheel: (Float) -> Unit,
        modifier: Modifier,
    ) {
        // Without JavaFX, the fallback view handles every argument unchanged.
        if (!JavaFxRuntime.available) {
            fallback.Show(message, document, onLink, onWheel, modifier)
            return
        }
        // Starts at 24 dp. Both this state and the holder are recreated when the message id
        // changes.
        val heightDp = remember(message.id) { mutableIntStateOf(24) }
        val holder = remember(message.id) { WebPanelHolder() }
        val area = LocalFontArea.current

        // Runs after each recomposition, so callbacks from the FX side always call the newest
        // lambdas.
        SideEffect {
            holder.area.area = area
            holder.onLink = onLink
            holder.onWheel = onWheel
            // Clamps reported heights, for example 50000 becomes 30000 and 5 becomes 16.
            holder.onHeight = { heightDp.intValue = it.coerceIn(16, 30_000) }
        }
        LaunchedEffect(holder, document.html) { holder.load(document.html) }
        DisposableEffect(holder) { onDispose { holder.dispose() } }

        // SwingPanel calls its factory only once, so keying by message id makes it take the new
        // holder's panel.
        key(message.id) {
            SwingPanel(
                modifier = modifier.fillMaxWidth().height(heightDp.intValue.dp),
                factory = { holder.panel },
                background = Color.Transparent,
            )
        }
    }

    private class WebPanelHolder {
        val panel = JFXPanel().apply { focusTraversalKeysEnabled = false }
        val area = FxArea()
        @Volatile var onLink: (String) -> Unit = {}
        @Volatile var onWheel: (Float) -> Unit = {}
        @Volatile var onHeight: (Int) -> Unit = {}

        private var view: SecureMailWebView? = null
        // Last requested HTML, replayed once the web view has been created on the FX thread.
        private var pending: String? = null

        init {
            // Creation is queued on the FX thread, so any load queued later finds the view already
            // set.
            Platform.runLater {
                val webView = SecureMailWebView(
                    onLink = { url -> SecureMailWebView.toUi { onLink(url) } },
                    onHeight = { px -> SecureMailWebView.toUi { onHeight(px) } },
                    onWheel = { dy -> SecureMailWebView.toUi { onWheel(dy.toFloat()) } },
                    area = area,
                )
                view = webView
                panel.scene = Scene(webView.webView)
                pending?.let { webView.load(it) }
            }
        }

        fun load(html: String) {
            Platform.runLater {
                // Keeping the last HTML lets the init runnable replay it.
                pending = html
                view?.load(html)
            }
        }

        fun dispose() {
            // Runs after any queued loads, then detaches the scene.
            Platform.runLater {
                view?.dispose()
                view = null
                panel.scene = null
            }
        }
    }
}
