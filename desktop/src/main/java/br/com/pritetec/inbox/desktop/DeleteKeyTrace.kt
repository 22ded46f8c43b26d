/*
 * Writes one log line per Delete key press to teclas.log in the data directory, keeping only the
 * newest MAX_LINES lines. The dispatcher that install registers starts a pending line with the
 * time, the Shift state, whether the window is active and the focused AWT class. It then queues
 * flush on the event thread. While the key event is still being dispatched, note and compose
 * append stage labels to that same line. flush then adds the view model's state and rewrites the
 * file.
 */
package br.com.pritetec.inbox.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import br.com.pritetec.inbox.ui.main.MainViewModel
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.KeyEvent
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.swing.SwingUtilities

internal object DeleteKeyTrace {

    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    private var file: File? = null
    /**
     * Read only in flush; until install replaces it, it yields null, and the state fields are left
     * out of the line.
     */
    private var vm: () -> MainViewModel? = { null }
    /**
     * A null value means no press is being traced, so note and compose append nothing.
     */
    private var pending: StringBuilder? = null

    fun install(dataDir: File, window: Window, vm: () -> MainViewModel?) {
        file = File(dataDir, "teclas.log")
        this.vm = vm
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
            .addKeyEventDispatcher { e ->
                if (e.id == KeyEvent.KEY_PRESSED && e.keyCode == KeyEvent.VK_DELETE
                    && pending == null
                ) {
                    // Because of the pending == null check, a repeat or second Delete arriving
                    // before flush runs adds no line of its own.
                    pending = StringBuilder()
                        .append(LocalDateTime.now().format(time))
                        .append(if (e.isShiftDown) " Shift+Delete" else " Delete")
                        .append(" | janela ativa=").append(window.isActive)
                        .append(" | foco AWT=").append(
                            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                                .focusOwner?.javaClass?.name,
                        )
                    // A linha só é gravada depois que o despacho do evento termina,
                    // para que note() e compose() possam acrescentar a ela.
                    SwingUtilities.invokeLater(::flush)
                }
                // Returning false lets the event continue its normal dispatch, so the tracer only
                // observes it.
                false
            }
    }

    /** Acrescenta [text] à linha pendente de uma Delete pressionada. */
    fun note(e: KeyEvent, text: String) {
        if (e.id == KeyEvent.KEY_PRESSED && e.keyCode == KeyEvent.VK_DELETE) {
            pending?.append(" | ")?.append(text)
        }
    }

    /** Acrescenta [stage] à linha pendente quando o evento do Compose é uma Delete pressionada. */
    fun compose(stage: String, e: androidx.compose.ui.input.key.KeyEvent) {
        if (e.key == Key.Delete && e.type == KeyEventType.KeyDown) {
            pending?.append(" | ")?.append(stage)
        }
    }

    private fun flush() {
        val line = pending ?: return
        pending = null
        vm()?.let { v ->
            line.append(" | área=").append(v.screen.fontFocus.value)
                .append(" edição=").append(v.composer.value != null)
                .append(" ferramenta=").append(v.tools.active.value)
                .append(" alvos=").append(v.targetIds())
                .append(" confirmação=").append(v.actions.confirmDelete.value)
        }
        // If install was never called, the built line is discarded here.
        val f = file ?: return
        // Mantém no arquivo só as últimas MAX_LINES linhas.
        runCatching {
            val kept = if (f.exists()) f.readLines(Charsets.UTF_8) else emptyList()
            // Example: with 300 lines already stored, takeLast(299) keeps the newest 299 and the
            // new line brings the total back to 300. Any I/O failure is swallowed by runCatching.
            f.writeText((kept.takeLast(MAX_LINES - 1) + line.toString()).joinToString("\n", postfix = "\n"), Charsets.UTF_8)
        }
    }

    private const val MAX_LINES = 300
}
