/*
 * Ways to group AI usage rows: each entry pairs a display label with a function giving a row's
 * group key.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.AiPurpose
import br.com.pritetec.inbox.api.AiUsageRow

internal enum class UsageGroup(val label: String, val of: (AiUsageRow) -> String) {
    /**
     * Rows without a project share one key.
     */
    Project("Projeto", { it.projectName ?: "Contas pessoais" }),
    User("Usuário", { it.userName }),
    Model("Modelo", { it.model }),
    Purpose("Finalidade", { AiPurpose.label(it.purpose) })
}
