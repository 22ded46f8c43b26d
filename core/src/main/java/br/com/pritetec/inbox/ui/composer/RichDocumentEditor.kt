package br.com.pritetec.inbox.ui.composer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.editor.ComposeDocument
import br.com.pritetec.inbox.html.HtmlEscape
import br.com.pritetec.inbox.html.MailDocuments
import br.com.pritetec.inbox.html.SendHtml
import br.com.pritetec.inbox.ui.PlatformActions
import br.com.pritetec.inbox.ui.components.rememberMailTheme

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Rich composer body: a styled field plus a read-only preview of the quoted original beneath it.
 * The body is serialised to and from HTML via `SendHtml`. The quoted original is split off with
 * [ComposeDocument.splitQuote] and re-appended when the HTML is rebuilt.
 */
class RichDocumentEditor(private val platform: PlatformActions) : DocumentEditor {

    val body = RichBody(platform) { refresh() }
    private val quote = MutableStateFlow<String?>(null)
    private val _html = MutableStateFlow("")
    override val html = _html.asStateFlow()
    private var baseline = ""
    private var current = ""
    private var loaded = ""
    private val focusRequester = FocusRequester()

    override val edited: Boolean get() = current != baseline

    // Formatting/link/selection delegate to the owned field.
    override val supports: Set<FormatCommand> get() = body.supports
    override fun format(command: FormatCommand) = body.format(command)
    override fun isActive(command: FormatCommand): Boolean = body.isActive(command)
    override fun addLink(url: String, label: String): Boolean = body.addLink(url, label)
    override val hasSelection: Boolean get() = body.hasSelection

    override fun load(html: String) {
        val (body, original) = ComposeDocument.splitQuote(html)
        // A body that starts with an empty block gets an empty paragraph in front of it (with its
        // <br>: the sanitizer drops that empty block, and the editor an empty <p></p>).
        val spacer = if (body.startsWith("<div><br></div>")) "<p><br></p>" else ""
        this.body.rich.setHtml(spacer + SendHtml.sanitize(body)); this.body.rich.selection = TextRange(0); quote.value = original
        // The baseline is the rebuilt form, not the raw input, so edited compares like with like
        // and stays false until the body or quote actually changes.
        loaded = html; current = rebuild(); baseline = current; _html.value = html
    }

    override fun insertHtml(html: String, block: Boolean) = body.insertHtml(html, block)

    /**
     * Refreshing makes html drop the quote, and edited turns true if a quote was present.
     */
    override fun removeQuote() { quote.value = null; refresh() }

    /**
     * The html is already current, so the result is delivered at once and onFailure is never
     * called.
     */
    override fun read(onFailure: (() -> Unit)?, onResult: (String) -> Unit) = onResult(_html.value)

    override fun readSelection(onResult: (String) -> Unit) {
        val sel = body.rich.selection
        // Selection min and max are used because the selection can run backwards; a collapsed
        // selection yields an empty string.
        val text = body.rich.annotatedString.text.substring(sel.min, sel.max)
        onResult(HtmlEscape.escape(text).replace("\n", "<br>"))
    }

    /**
     * Requesting focus before the field is attached throws, so that case is swallowed.
     */
    override fun focus() { runCatching { focusRequester.requestFocus() } }

    internal fun refresh() {
        current = rebuild()
        // An unedited document hands back the exact HTML it was loaded with, not the re-serialised
        // form, so opening and sending a draft unchanged does not rewrite its markup.
        _html.value = if (current == baseline) loaded else current
    }

    /** Serialised body followed by the hidden quote. */
    private fun rebuild(): String {
        // A field holding only whitespace contributes no body at all, leaving just the quote.
        val composed = if (body.rich.annotatedString.text.isBlank()) "" else SendHtml.fromEditor(body.rich.toHtml())
        return composed + (quote.value ?: "")
    }

    @Composable
    override fun Content(
        modifier: Modifier,
        onKey: (EditorKey) -> Boolean,
        onPaste: (List<String>) -> Unit,
    ) {
        val quoted by quote.collectAsState()
        // Keyed on this editor, so every text change refreshes html; snapshotFlow also emits the
        // current text once on start.
        LaunchedEffect(this) { snapshotFlow { body.rich.annotatedString }.collect { refresh() } }
        // The field and the quote preview share one scrolling column with natural sizing.
        Column(modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
            RichField(body, focusRequester, onKey, Modifier.fillMaxWidth())
            quoted?.let { QuotePreview(it) }
        }
    }

    /**
     * The original message, shown read-only: built once per quote and handed to the message view
     * (`MailBodyView` + `MailDocuments`).
     */
    @Composable
    private fun QuotePreview(html: String) {
        val theme = rememberMailTheme()
        val message = remember(html) { Message(id = QUOTE_PREVIEW_ID, bodyHtml = html) }
        // Remote content stays blocked in the quoted preview.
        val document = remember(html, theme) { MailDocuments.build(html, text = null, imagesAllowed = false, theme = theme) }
        // Top padding only, no horizontal inset.
        Column(Modifier.padding(top = 8.dp).testTag("composer-quote")) {
            Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surface) {
                // The reported height is ignored.
                platform.mailBodyView.Show(message, document, platform::openUrl, {}, Modifier.fillMaxSize().padding(8.dp))
            }
        }
    }

    private companion object {
        /** A sentinel id for the throwaway quote-preview `Message`, never a real message id. */
        const val QUOTE_PREVIEW_ID: Long = -2
    }
}
