/*
 * Immutable snapshot of the admin screen; the no-argument instance is idle, has no error and holds
 * empty project, account and category lists.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.AdminCategory
import br.com.pritetec.inbox.api.AdminProject

data class AdminState(
    val loading: Boolean = false,
    val error: String? = null,
    val projects: List<AdminProject> = emptyList(),
    val accounts: List<AccountRow> = emptyList(),
    val categories: List<AdminCategory> = emptyList(),
)
