package br.com.pritetec.inbox.ui.admin

/** Formulário do diálogo de chave. */
internal data class KeyDraft(
    val provider: String,
    val label: String,
    val apiKey: String = "",
    val apiSecret: String = "",
    /** A chave vale para todos os projetos? */
    val all: Boolean,
    /** IDs dos projetos selecionados no formulário. */
    val projects: Set<Long>,
)
