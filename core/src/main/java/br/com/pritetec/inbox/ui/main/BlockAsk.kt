package br.com.pritetec.inbox.ui.main

/**
 * Pedido pendente de escolha de escopo do bloqueio de [sender] a partir destas conversas;
 * [options] são os escopos oferecidos para a escolha.
 */
data class BlockAsk(
    val sender: String,
    val threadIds: List<Long>,
    val options: List<BlockScopeOption>,
)
