package br.com.pritetec.inbox.ui.admin

/** Um grupo de opções com o rótulo, o valor atual e os itens escolhíveis. */
internal class Options<T>(
    /** Rótulo do grupo. */
    val label: String,
    /** Texto do valor atual. */
    val value: String,
    val items: List<T>,
    val selected: T?,
    val text: (T) -> String,
)
