package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.MailRule

/** Um dono de regras: uma conta ou um projeto. */
data class RuleOwner(
    val scope: String,
    val accountId: Long?,
    val projectId: Long?,
    val label: String,
    /** Se o dono pode editar as suas regras. */
    val canEdit: Boolean,
) {
    /** Chave do dono: o projeto, no escopo de projeto, ou a conta. */
    val key: String
        get() = keyOf(scope, accountId, projectId)

    fun owns(r: MailRule): Boolean = keyOf(r.scope, r.accountId, r.projectId) == key

    companion object {
        /**
         * In project scope the account id is ignored. Any other scope string keys by account, and
         * a null id yields "account:null".
         */
        fun keyOf(scope: String, accountId: Long?, projectId: Long?): String =
            if (scope == "project") "project:$projectId" else "account:$accountId"

        fun keyOf(r: MailRule): String = keyOf(r.scope, r.accountId, r.projectId)
    }
}
