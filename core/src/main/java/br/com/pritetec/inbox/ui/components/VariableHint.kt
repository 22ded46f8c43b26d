package br.com.pritetec.inbox.ui.components

/** Uma variável de template. */
data class VariableHint(
    val key: String,
    val meaning: String,
    val example: String? = null,
) {
    /** Token inserível no template, ex.: `{para}`. */
    val token: String get() = "{$key}"

    /** Dica "o quê é"/"quando sai", exibida em tooltip. */
    val tip: String get() = meaning + (example?.let { " (ex.: $it)" } ?: "")
}
