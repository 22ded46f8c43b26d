package br.com.pritetec.inbox.ui.main

/**
 * Uma escolha de escopo do bloqueio, com o rótulo a exibir; [projectId]/[accountId] só
 * para as opções que os têm.
 */
data class BlockScopeOption(
    val scope: String,
    val label: String,
    val projectId: Long? = null,
    val accountId: Long? = null,
)
