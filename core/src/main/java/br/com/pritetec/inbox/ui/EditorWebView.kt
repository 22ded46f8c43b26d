package br.com.pritetec.inbox.ui

import br.com.pritetec.inbox.ui.composer.EditorKey
import br.com.pritetec.inbox.ui.composer.FormatCommand
import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.concurrent.Worker
import javafx.scene.input.Clipboard
import javafx.scene.input.DragEvent
import javafx.scene.input.InputMethodEvent
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseEvent
import javafx.scene.input.TransferMode
import javafx.scene.web.WebView
import javafx.util.Duration

/**
 * Código 100% JavaFX em torno de um WebView: Ctrl+V de imagem, negrito/link, drag de arquivos,
 * bloqueio de pop-up/alert e recarga quando a navegação escapa.
 *
 * O teclado é atendido por event filters.
 */
class EditorWebView(
    private val pageOf: (String) -> String?,
    private val onChanged: (html: String, user: Boolean) -> Unit,
    private val onKey: (EditorKey) -> Unit,
    private val onFiles: (List<String>) -> Unit,
    private val onSelection: (Boolean) -> Unit,
    area: FxArea = FxArea(),
    private val onUserEdit: () -> Unit = {},
) {
    val webView = WebView()
    private val engine = webView.engine
    private var lastHtml: String? = null
    private var ready = false
    private val pending = mutableListOf<String>()
    private var focusPending = false
    var broken = false
        private set
    private var userEdit = false
    /** Primeiro HTML lido após a carga. Serve de referência para distinguir edição real. */
    private var loadedHtml: String? = null

    // Each event restarts the timer, so publish runs once, 300 ms after the last key, click, drop
    // or IME change.
    private val reread = PauseTransition(Duration.millis(REREAD_MS)).apply { setOnFinished { publish() } }

    init {
        check(Platform.isFxApplicationThread()) { "EditorWebView fora do thread do JavaFX" }
        area.install(webView)
        webView.isContextMenuEnabled = false
        engine.isJavaScriptEnabled = true
        // No pop-up window is created; confirm always answers false, prompt answers null and
        // alerts are dropped.
        engine.setCreatePopupHandler { null }
        engine.setConfirmHandler { false }
        engine.setPromptHandler { null }
        engine.setOnAlert { }
        engine.locationProperty().addListener { _, _, location ->
            if (!location.isNullOrEmpty() && location != "about:blank") {
                // Deferred so the reload does not start from inside the location listener of the
                // same engine.
                Platform.runLater(::reloadAfterNavigation)
            }
        }
        engine.loadWorker.stateProperty().addListener { _, _, state ->
            if (state == Worker.State.SUCCEEDED && lastHtml != null) {
                ready = runCatching { engine.executeScript(EditorScript.INSTALL) }.isSuccess
                broken = !ready
                // A fresh load is never reported as a user edit until something marks it again.
                userEdit = false
                if (ready) runPending()
                publish()
            }
        }
        webView.addEventFilter(KeyEvent.KEY_PRESSED, ::onKeyPressed)
        webView.addEventFilter(KeyEvent.KEY_TYPED) { markUserEdit() }
        webView.addEventFilter(KeyEvent.KEY_RELEASED) { reread.playFromStart() }
        webView.addEventFilter(MouseEvent.MOUSE_RELEASED) { reread.playFromStart() }
        webView.addEventFilter(DragEvent.DRAG_DROPPED) { reread.playFromStart() }
        webView.addEventFilter(InputMethodEvent.INPUT_METHOD_TEXT_CHANGED) { reread.playFromStart() }
        webView.addEventFilter(DragEvent.DRAG_OVER) { e ->
            if (e.dragboard.hasFiles()) {
                e.acceptTransferModes(TransferMode.COPY)
                e.consume()
            }
        }
        webView.addEventFilter(DragEvent.DRAG_DROPPED) { e ->
            if (e.dragboard.hasFiles()) {
                onFiles(e.dragboard.files.map { it.absolutePath })
                e.isDropCompleted = true
                e.consume()
            }
        }
    }

    /** Carrega a página do documento; o INSTALL vem do worker. */
    fun load(documentHtml: String) {
        val page = pageOf(documentHtml) ?: return
        lastHtml = documentHtml
        // A primeira leitura após a carga vira a referência de comparação.
        loadedHtml = null
        ready = false
        broken = false
        engine.loadContent(WebViewText.escapeAstral(page), "text/html")
    }

    /** Nunca executa fora do documento já marcado pelo INSTALL. */
    fun run(script: String) {
        // Scripts sent before INSTALL succeeds are queued in order; if INSTALL fails they stay
        // queued and broken is set.
        if (!ready) pending += script else {
            runCatching { engine.executeScript(script) }
            // Set even when the script throws.
            userEdit = true
            reread.playFromStart()
        }
    }

    /** HTML atual ou null se a página não estiver pronta ou o script falhar. */
    fun read(): String? {
        if (!ready) return null
        // A non-string result counts as a failure and marks the editor broken.
        val html = runCatching { engine.executeScript("wes.html()") as? String }.getOrNull()
        if (html == null) broken = true else compareWithLoaded(html)
        return html
    }

    /** Qualquer diferença em relação à referência conta como edição do usuário. */
    private fun compareWithLoaded(html: String) {
        val baseline = loadedHtml
        when {
            baseline == null -> loadedHtml = html
            html != baseline -> markUserEdit()
        }
    }

    private fun markUserEdit() {
        userEdit = true
        onUserEdit()
    }

    /** Texto selecionado, ou null se a página não estiver pronta ou o script falhar. */
    fun selection(): String? =
        if (ready) runCatching { engine.executeScript("wes.selection()") as? String }.getOrNull() else null

    /**
     * Foca a WebView; o foco no editor fica pendente até a página estar pronta.
     */
    fun focus() {
        webView.requestFocus()
        if (ready) runCatching { engine.executeScript("wes.focus()") } else focusPending = true
    }

    /**
     * Para a releitura, descarta pendências e esvazia a página.
     */
    fun dispose() {
        reread.stop()
        pending.clear()
        focusPending = false
        ready = false
        broken = false
        lastHtml = null
        // Because lastHtml is now null, this load does not reinstall the editor script.
        engine.loadContent("", "text/html")
    }

    private fun publish() {
        val html = read() ?: return
        // Keeps the reload source current with the latest edits.
        lastHtml = html
        // Reports whether a non-empty selection exists; any script error reports false.
        onSelection(runCatching { engine.executeScript("!getSelection().isCollapsed") == true }.getOrDefault(false))
        onChanged(html, userEdit)
    }

    /** Cancela a navegação e recarrega o último documento. */
    private fun reloadAfterNavigation() {
        // Stops the escaped navigation before reloading; lastHtml holds the last published HTML,
        // so edits made before the navigation are restored.
        engine.loadWorker.cancel()
        lastHtml?.let(::load)
    }

    private fun runPending() {
        if (pending.isNotEmpty()) {
            // Each script runs on its own, so one failure does not stop the rest.
            pending.forEach { runCatching { engine.executeScript(it) } }
            pending.clear()
            userEdit = true
        }
        if (focusPending) {
            focusPending = false
            webView.requestFocus()
            runCatching { engine.executeScript("wes.focus()") }
        }
    }

    private fun onKeyPressed(e: KeyEvent) {
        // Atalhos repassados ao aplicativo encerram o tratamento aqui.
        if (FxShortcuts.forward(e)) return
        if (e.isShortcutDown && !e.isAltDown) {
            // Com Shift, os atalhos de formatação não se aplicam.
            val format = when {
                // getValue cannot fail here because membership was checked first.
                e.code in FORMAT_KEYS && !e.isShiftDown -> FORMAT_KEYS.getValue(e.code)
                else -> null
            }
            val app = if (format == null) appKey(e) else null
            when {
                format != null -> run(EditorScript.format(format))

                app != null -> onKey(app)

                else -> {
                    // Ctrl+V/Ctrl+X mudam o DOM sozinhos.
                    if (e.code == KeyCode.V || e.code == KeyCode.X) markUserEdit()
                    // Returning without consuming lets the WebView perform the native paste or
                    // cut.
                    return
                } // colar texto = OS
            }
            // Consumed so the WebView does not also act on a handled shortcut.
            e.consume()
        } else if (e.code in EDITING_KEYS) markUserEdit()
    }

    /** Atalho do aplicativo: Ctrl+V com imagem na área de transferência ou Ctrl+K para link. */
    private fun appKey(e: KeyEvent): EditorKey? =
        when {
            // Shift turns off the application shortcuts.
            e.isShiftDown -> null

            e.code == KeyCode.V -> if (Clipboard.getSystemClipboard().hasImage()) EditorKey.PasteImage else null

            else -> if (e.code == KeyCode.K) EditorKey.Link else null
        }

    private companion object {
        const val REREAD_MS = 300.0

        private val FORMAT_KEYS =
            mapOf(
                KeyCode.B to FormatCommand.Bold,
                KeyCode.I to FormatCommand.Italic,
                KeyCode.U to FormatCommand.Underline,
            )

        // Backspace/Delete/Enter contam como edição mesmo sem keyTyped.
        private val EDITING_KEYS = setOf(KeyCode.BACK_SPACE, KeyCode.DELETE, KeyCode.ENTER)
    }
}
