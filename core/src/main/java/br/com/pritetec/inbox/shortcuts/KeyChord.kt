package br.com.pritetec.inbox.shortcuts

/**
 * Combinação de teclas de um atalho: uma tecla-base com modificadores opcionais.
 *
 * [key] é um dos nomes de [KEY_NAMES], em maiúsculas (`"B"`, `"DIGIT1"`, `"DELETE"`, `"F5"`).
 */
data class KeyChord(
    val key: String,
    val ctrl: Boolean = false,
    val shift: Boolean = false,
    val alt: Boolean = false,
) {
    /**
     * Aceita qualquer tecla quando há Ctrl ou Alt. Sem eles, só as teclas de [STANDALONE] e
     * as teclas de função; digitar uma letra pura continua sendo edição.
     */
    val usable: Boolean
        get() = ctrl || alt || key in STANDALONE || FUNCTION_KEY.matches(key)

    /** Atalhos Ctrl+tecla que o editor usa para editar o texto (desfazer, negrito...). */
    val reservedForEditing: Boolean
        get() = ctrl && !alt && !shift && key in EDITING_KEYS

    fun label(): String =
        listOfNotNull(
            "Ctrl".takeIf { ctrl },
            "Shift".takeIf { shift },
            "Alt".takeIf { alt },
            key.keyLabel(),
        ).joinToString("+")

    /**
     * Always ctrl, shift, alt, then the key, which parse reads back: Ctrl+Shift with DIGIT1 gives
     * "ctrl+shift+DIGIT1".
     */
    fun serialize(): String =
        (listOfNotNull("ctrl".takeIf { ctrl }, "shift".takeIf { shift }, "alt".takeIf { alt }) + key).joinToString("+")

    companion object {
        // Only F1 to F12; "F0" and "F13" don't match.
        private val FUNCTION_KEY = Regex("F([1-9]|1[0-2])")

        /** Teclas que viram atalho por si só, sem precisar de modificador. */
        private val STANDALONE = setOf(
            "DELETE", "ESCAPE", "INSERT", "HOME", "END", "PAGE_UP", "PAGE_DOWN",
            "UP", "DOWN",
        )

        private val EDITING_KEYS = setOf("B", "I", "U", "K", "C", "V", "X", "Z", "Y")

        fun ctrl(key: String, shift: Boolean = false) = KeyChord(key, ctrl = true, shift = shift)

        fun parse(text: String): KeyChord? {
            val parts = text.split('+').filter { it.isNotEmpty() }
            // The key must be the last part and match KEY_NAMES exactly, so it stays uppercase;
            // empty or unknown text gives null.
            val key = parts.lastOrNull()?.takeIf { it in KEY_NAMES } ?: return null
            // Modifiers ignore case and may repeat or come in any order, so "Shift+CTRL+ctrl+B"
            // parses.
            val mods = parts.dropLast(1).map { it.lowercase() }
            if (mods.any { it !in setOf("ctrl", "shift", "alt") }) return null
            return KeyChord(key, ctrl = "ctrl" in mods, shift = "shift" in mods, alt = "alt" in mods)
        }
    }
}
