package br.com.pritetec.inbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color

import br.com.pritetec.inbox.html.ComposeEditorPage
import br.com.pritetec.inbox.html.MailTheme
import br.com.pritetec.inbox.html.SendHtml
import br.com.pritetec.inbox.ui.components.rememberMailTheme
import br.com.pritetec.inbox.ui.composer.DocumentEditor
import br.com.pritetec.inbox.ui.composer.EditorKey
import br.com.pritetec.inbox.ui.composer.FormatCommand
import br.com.pritetec.inbox.ui.theme.LocalFontArea

import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The composer's editor on Desktop: a contenteditable WebView that the formatting drives by
 * script, while we keep a copy of the HTML ourselves, handed over by a JavaScript bridge.
 * `load`/`html`/`addLink`/`focus` never ask the WebView for anything back, only send it script,
 * so they are safe to answer from the copy kept here.
 */
class WebDocumentEditor : DocumentEditor {

    /**
     * Lets Tab reach the page as a key event instead of moving Swing focus.
     */
    private val panel = JFXPanel().apply { focusTraversalKeysEnabled = false }
    private val area = FxArea()
    private var view: EditorWebView? = null
    private val _html = MutableStateFlow("")
    override val html: StateFlow<String> = _html.asStateFlow()

    // `load` can name a draft before the page (or its theme) exists, so it waits here.
    private var document: String? = null
    private var theme: MailTheme? = null

    // Kept in fields, re-assigned after each composition by Content.
    @Volatile private var onKey: (EditorKey) -> Boolean = { false }
    @Volatile private var onFiles: (List<String>) -> Unit = {}
    @Volatile private var selection = false
    @Volatile override var edited = false
        private set

    override val supports: Set<FormatCommand> = FormatCommand.entries.toSet()
    override val hasSelection: Boolean get() = selection

    // Runs on the UI thread, via SecureMailWebView.toUi.
    private fun changed(html: String, userEdit: Boolean) {
        if (userEdit) edited = true
        _html.value = html
    }

    init {
        Platform.runLater {
            val v = EditorWebView(
                pageOf = { doc -> theme?.let { t -> ComposeEditorPage.build(doc, t) } },
                onChanged = { html, user -> SecureMailWebView.toUi { changed(html, user) } },
                onKey = { key -> SecureMailWebView.toUi { onKey(key) } },
                onFiles = { files -> SecureMailWebView.toUi { onFiles(files) } },
                onSelection = { selection = it },
                area = area,
                onUserEdit = { edited = true },
            )
            view = v
            panel.scene = Scene(v.webView)
            showPage()
        }
    }

    // Replaces the document; this is not a user edit.
    override fun load(html: String) {
        // Set here on the caller's thread, so `html` and `edited` show the new draft before the
        // JavaFX thread loads it.
        edited = false
        _html.value = html
        Platform.runLater {
            // Assigned on the JavaFX thread, like view and theme, so showPage reads all three from
            // one thread.
            document = html
            showPage()
        }
    }

    private fun showPage() {
        val v = view ?: return
        val doc = document ?: return
        // The page loads only once view, document and theme all exist; each of the three is set on
        // the JavaFX thread and then calls showPage, so whichever arrives last triggers the load.
        if (theme != null) v.load(doc)
    }

    private fun fx(script: String) = Platform.runLater { view?.run(script) }
    /**
     * The flag is set at once, before the script runs on the JavaFX thread.
     */
    private fun userFx(script: String) { edited = true; fx(script) }

    override fun format(command: FormatCommand) = userFx(EditorScript.format(command))
    override fun setColor(hex: String) = userFx(EditorScript.color(hex))

    override fun addLink(url: String, label: String): Boolean {
        val u = url.trim().let { if (it.startsWith("www.", true)) "https://$it" else it }
        if (!SendHtml.isSafeLink(u)) return false
        userFx(EditorScript.link(u, label.trim()))
        return true
    }

    override fun insertHtml(html: String, block: Boolean) = userFx(EditorScript.insert(html, block))
    override fun removeQuote() = userFx("wes.removeQuote()")
    override fun focus() = Platform.runLater { view?.focus() }

    // The view is read on the JavaFX thread into `_html` before hopping back to Compose; when the
    // view is broken and gives nothing back, onFailure is called instead of handing back the copy.
    override fun read(onFailure: (() -> Unit)?, onResult: (String) -> Unit) {
        Platform.runLater {
            val v = view
            val html = v?.read()
            // Failure needs a live view that is broken and returned null; with no view, the kept
            // copy is handed back.
            val failed = html == null && v?.broken == true
            SecureMailWebView.toUi {
                if (html != null) _html.value = html
                if (failed && onFailure != null) onFailure() else onResult(_html.value)
            }
        }
    }

    // Hands back the selected HTML, or an empty string.
    override fun readSelection(onResult: (String) -> Unit) {
        Platform.runLater {
            val html = view?.selection().orEmpty()
            SecureMailWebView.toUi { onResult(html) }
        }
    }

    override fun dispose() {
        Platform.runLater {
            view?.dispose()
            // With the view cleared, later fx, focus and readSelection calls do nothing, and read
            // hands back the kept copy.
            view = null
            panel.scene = null
        }
    }

    @Composable
    override fun Content(modifier: Modifier, onKey: (EditorKey) -> Boolean, onFiles: (List<String>) -> Unit) {
        val pageTheme = rememberMailTheme()
        val fontArea = LocalFontArea.current
        // Runs after every composition, so the newest callbacks and font area replace the previous
        // ones.
        SideEffect {
            area.area = fontArea
            this.onKey = onKey
            this.onFiles = onFiles
        }
        LaunchedEffect(pageTheme) {
            Platform.runLater {
                // Only the first theme is taken; a later pageTheme leaves the loaded page as it
                // is.
                if (theme == null) {
                    theme = pageTheme
                    showPage()
                }
            }
        }
        SwingPanel(factory = { panel }, background = Color.Transparent, modifier = modifier)
    }
}
