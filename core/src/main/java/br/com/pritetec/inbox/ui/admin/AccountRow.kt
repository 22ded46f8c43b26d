package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.AccountSettings

/**
 * Conta, suas configurações (se houver) e o erro delas (se houver).
 */
data class AccountRow(
    val account: Account,
    val settings: AccountSettings?,
    val settingsError: String?,
)
