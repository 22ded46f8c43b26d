package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.data.AccountMove

/**
 * Ganchos do cabeçalho de uma conta (ordenação e nova pasta).
 */
internal class AccountHeaderHooks(
    val acc: Account,
    val indent: Int,
    val open: Boolean,
    val move: (AccountMove) -> Unit,
    val newFolder: () -> Unit,
)
