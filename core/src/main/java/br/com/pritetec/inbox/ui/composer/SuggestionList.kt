package br.com.pritetec.inbox.ui.composer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import br.com.pritetec.inbox.api.ContactSuggestion

/**
 * Navegação por teclado do popup de sugestões do campo "Para:" (↑/↓ movem, Enter/Tab escolhem,
 * Esc fecha, Backspace no campo vazio chama `act(null)`). A lista é alimentada pelo chamador.
 */
internal class SuggestionList {
    var items by mutableStateOf(emptyList<ContactSuggestion>())
    var highlighted by mutableIntStateOf(0)
    var closed by mutableStateOf(false)

    val open: Boolean get() = items.isNotEmpty() && !closed

    /** Trata uma tecla; retorna true quando a consumiu (o chamador não propaga). */
    fun handleKey(
        e: KeyEvent,
        draft: String,
        act: (ContactSuggestion?) -> Unit,
    ): Boolean {
        // Only KeyDown is handled, so a press is never acted on twice.
        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            Key.DirectionDown -> move(1)
            Key.DirectionUp -> move(-1)
            // Esc is consumed only if the popup was open; open is read before closed is set.
            Key.Escape -> open.also { closed = true }
            Key.Enter, Key.NumPadEnter, Key.Tab -> confirm(draft, act)
            Key.Backspace -> (draft.isEmpty()).also { if (it) act(null) }
            else -> false
        }
    }

    private fun move(step: Int): Boolean {
        if (!open) return false
        // Adding items.size keeps the value non-negative before the modulo, so Up from the first
        // item wraps to the last: (0 - 1 + 3) % 3 = 2.
        highlighted = (highlighted + step + items.size) % items.size
        return true
    }

    private fun confirm(
        draft: String,
        act: (ContactSuggestion?) -> Unit,
    ): Boolean = when {
        open -> {
            act(items[highlighted])
            true
        }
        // With the popup closed, Enter/Tab on a non-blank draft still confirms it with act(null).
        draft.isNotBlank() -> {
            act(null)
            true
        }
        else -> false
    }
}
