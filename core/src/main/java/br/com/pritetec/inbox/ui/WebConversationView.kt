/*
 * Renders a conversation's HTML inside a Compose desktop screen by hosting a JavaFX WebView in a
 * Swing JFXPanel. Show creates one Holder per composition and uses side effects to pass it
 * callbacks, colors, zoom and HTML. Holder runs all WebView work on the JavaFX thread through
 * Platform.runLater and sends links, actions, menus and find results back with toUi. find,
 * clearFind and focus go to the holder from the latest composition.
 */
package br.com.pritetec.inbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import br.com.pritetec.inbox.html.ConversationDocument
import br.com.pritetec.inbox.ui.SecureMailWebView.Companion.toUi
import br.com.pritetec.inbox.ui.theme.LocalFontArea

import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene

/**
 * O leitor de conversa em JavaFX/WebView.
 */
class WebConversationView : ConversationView {

    // `current` é o holder montado pela última composição.
    @Volatile private var current: Holder? = null

    override fun find(query: String, forward: Boolean, onResult: (FindResult) -> Unit) {
        // With no mounted holder the callback is still called, with FindResult(0, 0), so a caller
        // always gets an answer.
        current?.find(query, forward, onResult) ?: onResult(FindResult(0, 0))
    }

    override fun clearFind() { current?.clearFind() }

    override fun focus() { current?.focus() }

    @Composable
    override fun Show(
        conversationId: Long,
        document: ConversationDocument,
        background: Color,
        onLink: (String) -> Unit,
        onAction: (String) -> Unit,
        modifier: Modifier,
        zoom: Float,
        onRefresh: (() -> Unit)?,
    ) {
        // Criado uma vez por composição
        val holder = remember { Holder() }
        val fontArea = LocalFontArea.current

        // Runs after each successful composition, so the holder always has the newest callbacks,
        // font area and background, and current points at the last composed view.
        SideEffect {
            current = holder
            holder.area.area = fontArea
            holder.onLink = onLink
            holder.onAction = onAction
            // Both the AWT panel and the JavaFX scene get the color, so neither layer shows a
            // different background.
            holder.panel.background = java.awt.Color(background.toArgb(), true)
            holder.setBackground(background.toArgb())
        }

        val html = document.html
        // Keyed on id and html: a new document object with the same id and html does not reload,
        // but a change to either one does.
        LaunchedEffect(holder, conversationId, html) { holder.load(conversationId, document.html) }
        LaunchedEffect(holder, zoom) { holder.setZoom(zoom) }

        // Libera o WebView quando o holder sai da composição.
        DisposableEffect(holder) { onDispose { holder.dispose() } }

        // The factory hands over the holder's existing panel, so the same JFXPanel stays in place
        // across recompositions.
        SwingPanel(
            factory = { holder.panel },
            background = background,
            modifier = modifier,
        )
    }

    /** Hospeda o WebView do JavaFX dentro de um JFXPanel. */
    private class Holder {
        /**
         * With traversal keys disabled, Tab and Shift+Tab reach the panel as key events instead of
         * moving AWT focus.
         */
        val panel = JFXPanel().apply { focusTraversalKeysEnabled = false }
        val area = FxArea()

        // Chamados no thread da UI, via toUi.
        @Volatile var onLink: (String) -> Unit = {}
        @Volatile var onAction: (String) -> Unit = {}

        /**
         * These fields are written only on the JavaFX thread, inside runLater blocks.
         */
        private var view: SecureMailWebView? = null
        /**
         * Last requested (id, html). init replays it if a load arrived before the view was built.
         */
        private var pending: Pair<Long, String>? = null
        private var shownConversation: Long? = null
        private var zoom = 1.0
        /**
         * Opaque white until setBackground runs.
         */
        private var fill = 0xFFFFFFFF.toInt()

        init {
            // Cria o WebView no thread do JavaFX e mostra o que já estiver pendente.
            Platform.runLater {
                val v = SecureMailWebView(
                    onLink = { url -> toUi { onLink(url) } },
                    fitContent = false,
                    onAction = { url -> toUi { onAction(url) } },
                    area = area,
                )
                view = v
                v.onMenu = { items, x, y ->
                    toUi { ReaderMenu.show(panel, items, x.toInt(), y.toInt(), ReaderMenu.isDark(fill)) }
                }
                // Applies any zoom set before the view existed.
                v.webView.setZoom(zoom)
                panel.scene = Scene(v.webView).also { it.fill = fxColor(fill) }
                pending?.let { (id, html) -> show(v, id, html) }
            }
        }

        fun load(conversationId: Long, html: String) = Platform.runLater {
            pending = conversationId to html
            view?.let { show(it, conversationId, html) }
        }

        fun setBackground(argb: Int) = Platform.runLater {
            fill = argb
            panel.scene?.fill = fxColor(argb)
        }

        /**
         * Unpacks ARGB. For example, 0x80FF0000 gives red 255, green 0, blue 0 and opacity 128/255
         * ≈ 0.50. ushr keeps alpha non-negative when the top bit is set.
         */
        private fun fxColor(argb: Int) = javafx.scene.paint.Color.rgb(
            argb shr 16 and 0xFF,
            argb shr 8 and 0xFF,
            argb and 0xFF,
            (argb ushr 24 and 0xFF) / 255.0,
        )

        fun setZoom(value: Float) = Platform.runLater { zoom = value.toDouble(); view?.webView?.setZoom(zoom) }

        // Mesma conversa: recarrega preservando o estado da página.
        private fun show(v: SecureMailWebView, conversationId: Long, html: String) {
            // The first conversation, or a different one, gets a full load. The same id keeps page
            // state, such as scroll position.
            if (shownConversation == null || shownConversation != conversationId) v.load(html)
            else v.loadKeepingState(html)
            shownConversation = conversationId
        }

        fun find(query: String, forward: Boolean, onResult: (FindResult) -> Unit) = Platform.runLater {
            // A missing view or finder gives FindResult(0, 0). The result is handed back on the UI
            // thread.
            val result = view?.finder?.find(query, forward) ?: FindResult(0, 0)
            toUi { onResult(result) }
        }

        fun clearFind() = Platform.runLater { view?.finder?.clear() }

        fun focus() {
            // Foco primeiro no painel AWT, depois no WebView
            panel.requestFocusInWindow()
            Platform.runLater { view?.webView?.requestFocus() }
        }

        /**
         * Once view is null, later queued loads, finds and zoom changes do nothing, and with
         * shownConversation reset a later show does a full load.
         */
        fun dispose() = Platform.runLater {
            view?.dispose()
            view = null
            shownConversation = null
            panel.scene = null
        }
    }
}
