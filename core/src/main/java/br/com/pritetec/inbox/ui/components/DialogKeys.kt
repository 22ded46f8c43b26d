package br.com.pritetec.inbox.ui.components

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Mapeamento da navegação por teclas dentro de diálogos:
 *   Setas Esquerda/Direita (e Tab como atalho) → alternam o foco entre os botões.
 *   Enter / Espaço                              → executa a ação focada.
 *   Esc                                         → cancela/fecha o diálogo.
 */
internal class DialogKeys(
    val toggle: () -> Unit,
    val act: () -> Unit,
    val dismiss: () -> Unit,
) {
    fun handle(e: KeyEvent): Boolean {
        // Only key-down is handled. Key-up returns false, so one press fires one action instead of
        // firing again on release.
        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            // Direction is ignored: both arrows and Tab call the same toggle. Returning true
            // consumes the key so it goes no further.
            Key.DirectionLeft, Key.DirectionRight, Key.Tab -> { toggle(); true }
            Key.Enter, Key.NumPadEnter, Key.Spacebar -> { act(); true }
            Key.Escape -> { dismiss(); true }
            else -> false
        }
    }
}
