/*
 * Tab value made of a kind, an AdminTarget and a revision that starts at zero.
 */
package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.ui.admin.AdminTarget

data class ToolTab(
    val kind: ToolKind,
    val admin: AdminTarget = AdminTarget(),
    val revision: Int = 0,
)
