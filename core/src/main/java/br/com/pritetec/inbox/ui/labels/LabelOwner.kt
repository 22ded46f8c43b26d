package br.com.pritetec.inbox.ui.labels

/** Dono de uma etiqueta: escopo, rótulo exibido e conta/projeto associados. */
internal data class LabelOwner(
    val scope: String,
    val label: String,
    val accountId: Long? = null,
    val projectId: Long? = null,
)
