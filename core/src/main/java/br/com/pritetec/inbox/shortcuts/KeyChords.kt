@file:JvmName("KeyChordKt")

package br.com.pritetec.inbox.shortcuts

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode

/**
 * Nomes de tecla aceitos em atalhos: letras, dígitos, teclado numérico, teclas de função e
 * algumas teclas especiais.
 */
val KEY_NAMES: Set<String> = buildSet {
    ('A'..'Z').forEach { add("$it") }
    (0..9).forEach { add("DIGIT$it"); add("NUMPAD$it") }
    (1..12).forEach { add("F$it") }
    // Symbol keys use names like PLUS, because a literal "+" is the separator and KeyChord.parse
    // would drop it.
    addAll(
        listOf(
            "ENTER", "TAB", "DELETE", "ESCAPE", "SPACE", "BACK_SPACE", "INSERT",
            "HOME", "END", "PAGE_UP", "PAGE_DOWN",
            "UP", "DOWN", "LEFT", "RIGHT",
            "PLUS", "MINUS", "EQUALS", "ADD", "SUBTRACT",
            "COMMA", "PERIOD", "SLASH",
        ),
    )
}

private val KEY_LABELS = mapOf(
    "ENTER" to "Enter", "TAB" to "Tab", "DELETE" to "Delete", "ESCAPE" to "Esc",
    "SPACE" to "Espaço", "BACK_SPACE" to "Backspace", "INSERT" to "Insert",
    "HOME" to "Home", "END" to "End", "PAGE_UP" to "PgUp", "PAGE_DOWN" to "PgDn",
    "UP" to "↑", "DOWN" to "↓", "LEFT" to "←", "RIGHT" to "→",
    "PLUS" to "+", "MINUS" to "−", "EQUALS" to "=",
    "ADD" to "+ (teclado numérico)", "SUBTRACT" to "− (teclado numérico)",
    "COMMA" to ",", "PERIOD" to ".", "SLASH" to "/",
)

/**
 * The table wins, then the prefixes: "NUMPAD5" gives "5 (teclado numérico)", "DIGIT3" gives "3",
 * and letters or F keys stay as they are.
 */
internal fun String.keyLabel(): String =
    KEY_LABELS[this]
        ?: removePrefix("DIGIT").takeIf { this.startsWith("DIGIT") }
        ?: removePrefix("NUMPAD").takeIf { this.startsWith("NUMPAD") }?.let { "$it (teclado numérico)" }
        ?: this

/** Código de tecla do AWT → nome de [KEY_NAMES] (VK_1 vira "DIGIT1", VK_PAGE_UP vira "PAGE_UP"). */
private val AWT_KEY_NAMES: Map<Int, String> = java.awt.event.KeyEvent::class.java.fields
    .filter { it.name.startsWith("VK_") && it.type == Int::class.javaPrimitiveType }
    .map { it.getInt(null) to it.name.removePrefix("VK_").let { n -> if (n.length == 1 && n[0].isDigit()) "DIGIT$n" else n } }
    .filter { it.second in KEY_NAMES }
    .toMap()

/** A combinação desta tecla, ou null para uma tecla fora de [KEY_NAMES] (um modificador sozinho, por exemplo). */
fun KeyEvent.toChord(): KeyChord? {
    val name = AWT_KEY_NAMES[key.nativeKeyCode] ?: return null
    return KeyChord(name, ctrl = isCtrlPressed, shift = isShiftPressed, alt = isAltPressed)
}
