package br.com.pritetec.inbox.ui.admin

/** Estado de uma edição pendente, com as ações de salvar e cancelar. */
class PendingEdit(
    val dirty: Boolean,
    val busy: Boolean,
    val error: String?,
    val saved: Boolean,
    val save: () -> Unit,
    val cancel: () -> Unit,
    val saveLabel: String = "Salvar",
)
