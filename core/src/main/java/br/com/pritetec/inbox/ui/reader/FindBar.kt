/*
 * Shows an in-message find bar for the current conversation, with a search field, a match count,
 * previous/next buttons and a close button. It opens when the view model emits
 * UiRequest.FindInMessage and resets whenever threadId changes. Typing waits for a short pause,
 * then searches forward through the ConversationView. Each search callback stores its FindResult,
 * and resultLabel turns that into the count text. Closing hides the bar and clears the view's find
 * highlighting.
 */
package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.ui.ConversationView
import br.com.pritetec.inbox.ui.FindResult
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.main.MainViewModel
import br.com.pritetec.inbox.ui.main.UiRequest
import kotlinx.coroutines.delay

/* Barra "Buscar neste e-mail": campo + contagem "n de N" + navegação
 * Anterior/Próxima + fechar. Abre via UiRequest.FindInMessage e Esc fecha. */
private const val TYPE_DELAY_MS = 150L
/**
 * Pause after setting open, so the text field is composed and attached before focus is requested.
 */
private const val FOCUS_DELAY_MS = 50L
/**
 * Test tags applied to the bar's Surface and to the text field, for UI tests to locate them.
 */
const val FIND_BAR_TAG = "find-bar"
const val FIND_FIELD_TAG = "find-field"

@Composable
fun FindBar(vm: MainViewModel, view: ConversationView, threadId: Long) {
    var open by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Null until the first search callback arrives, and reset to null on thread change;
    // resultLabel renders null as an empty label.
    var result by remember { mutableStateOf<FindResult?>(null) }
    val focusRequester = remember { FocusRequester() }

    // Pedido de busca na mensagem: abre a barra e foca o campo.
    LaunchedEffect(vm) {
        // Runs for as long as this vm instance stays the key; every request type other than
        // FindInMessage is ignored.
        vm.screen.requests.collect { r ->
            if (r == UiRequest.FindInMessage) {
                open = true
                delay(FOCUS_DELAY_MS) // deixa a barra compor antes do foco
                // runCatching keeps a failed focus request, such as a field that is not attached
                // yet, from ending this collector.
                runCatching { focusRequester.requestFocus() }
            }
        }
    }

    // Trocou a thread -> fecha e zera a busca.
    LaunchedEffect(threadId) {
        // Also runs on first composition, so the bar always starts closed with an empty query for
        // each thread.
        open = false
        query = ""
        result = null
    }

    // Digitar: debounce curto -> busca para frente.
    // Fechar: limpa a busca na view.
    LaunchedEffect(open, query) {
        // The effect restarts on every change to open or query, so a pending delay from the
        // previous run is cancelled.
        if (!open) {
            view.clearFind()
        } else {
            delay(TYPE_DELAY_MS)
            // Debounce example: typing "abc" within 150 ms cancels the runs for "a" and "ab", so
            // only "abc" reaches find.
            view.find(query = query, forward = true) { result = it }
        }
    }

    // The early return comes after the effects, so they stay active while the bar is hidden and
    // can reopen or reset it.
    if (!open) return

    // Reuses the current query; the view decides which match becomes current, and the callback
    // replaces result.
    fun step(forward: Boolean) {
        view.find(query = query, forward = forward) { result = it }
    }
    // Setting open to false also restarts the effect above, which calls clearFind again.
    fun close() {
        open = false
        view.clearFind()
    }

    Surface(
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        modifier = Modifier.fillMaxWidth().testTag(FIND_BAR_TAG),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FaIcon(FaGlyph.MagnifyingGlass, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Surface(
                color = MaterialTheme.colorScheme.surface,
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier
                    .weight(1f, fill = false)
                    .widthIn(max = 280.dp)
                    .fillMaxWidth()
                    .height(34.dp),
            ) {
                Box(Modifier.padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
                    if (query.isEmpty()) {
                        Text(
                            "Buscar neste e-mail",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it },
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyMedium.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                        ),
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester)
                            .testTag(FIND_FIELD_TAG)
                            .onPreviewKeyEvent { e ->
                                if (e.type != KeyEventType.KeyDown) {
                                    return@onPreviewKeyEvent false
                                }
                                when (e.key) {
                                    // Plain Enter moves forward; Shift+Enter moves back.
                                    Key.Enter, Key.NumPadEnter -> step(!e.isShiftPressed)
                                    Key.DirectionDown -> step(true)
                                    Key.DirectionUp -> step(false)
                                    Key.Escape -> close()
                                    else -> return@onPreviewKeyEvent false
                                }
                                // Returning true consumes the key, so the single-line field never
                                // handles Enter, arrows or Escape itself.
                                true
                            },
                    )
                }
            }
            Text(
                text = resultLabel(query, result),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            IconAction(FaGlyph.ChevronUp, "Anterior (Shift+Enter)") { step(false) }
            IconAction(FaGlyph.ChevronDown, "Próxima (Enter)") { step(true) }
            // A weighted spacer that pushes the close button to the far end of the row.
            Box(Modifier.weight(1f))
            IconAction(FaGlyph.Xmark, "Fechar (Esc)") { close() }
        }
    }
}

/**
 * Blank queries show nothing. A negative total means the reader cannot search. For example,
 * current 2 with total 5 renders "2 de 5".
 */
fun resultLabel(query: String, r: FindResult?): String = when {
    query.isBlank() || r == null -> ""
    r.total < 0 -> "busca indisponível neste leitor"
    r.total == 0 -> "nenhuma ocorrência"
    else -> "${r.current} de ${r.total}"
}
