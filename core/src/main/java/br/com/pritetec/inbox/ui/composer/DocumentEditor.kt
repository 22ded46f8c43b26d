package br.com.pritetec.inbox.ui.composer

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.StateFlow

/**
 * Common surface of the message editors. HTML is read back out of an editor through [read].
 */
interface DocumentEditor : FormatTarget {
    /** The current document. */
    val html: StateFlow<String>

    /** Whether the document has been edited. */
    val edited: Boolean

    /** Loads [html] as the document. */
    fun load(html: String)

    /** Reads the edited document; [onFailure] is called when it cannot be read. */
    fun read(onFailure: (() -> Unit)? = null, onResult: (String) -> Unit)

    /** Inserts [html] into the document, as a block when [block] is set. */
    fun insertHtml(html: String, block: Boolean)

    /** Removes the quoted part of the document. */
    fun removeQuote()

    /** Reads the markup of the current selection. */
    fun readSelection(onResult: (String) -> Unit)

    /** Moves keyboard focus into the editor field. No-op by default. */
    fun focus() {}

    /** Releases the editor's resources. No-op by default. */
    fun dispose() {}

    /**
     * The editor field, sized by the caller's [modifier]. Host-side keys ([EditorKey]) arrive
     * via [onKey] and pasted content via [onPaste].
     */
    @Composable
    fun Content(
        modifier: Modifier,
        onKey: (EditorKey) -> Boolean,
        onPaste: (List<String>) -> Unit,
    )
}
