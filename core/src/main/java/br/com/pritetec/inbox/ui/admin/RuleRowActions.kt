package br.com.pritetec.inbox.ui.admin

/**
 * As ações que uma linha de filtro pode receber. [canUp] e [canDown] dizem
 * se a linha pode subir ou descer.
 */
class RuleRowActions(
    val canUp: Boolean,
    val canDown: Boolean,
    val edit: () -> Unit,
    val toggle: (Boolean) -> Unit,
    val move: (Int) -> Unit,
    val duplicate: () -> Unit,
    val delete: () -> Unit
)
