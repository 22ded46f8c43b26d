package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ThreadSummary

/**
 * Um grupo de conversas de uma conta. [accountId] é a conta de origem
 * (null quando não se sabe); [key] identifica o grupo.
 */
class AccountRun(
    val accountId: Long?,
    val items: List<ThreadSummary>,
    val key: String,
)
