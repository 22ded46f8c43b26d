package br.com.pritetec.inbox.ui.components

/** Estado necessário para desenhar os botões de um diálogo de confirmação. */
internal class DialogButtonState(
    val confirmLabel: String,
    val chosen: Int,
    val destructive: Boolean,
    val confirmEnabled: Boolean,
)
