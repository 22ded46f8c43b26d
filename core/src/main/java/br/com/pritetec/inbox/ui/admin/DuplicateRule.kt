package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.MailRule

/** Duplica [rule] e recarrega a lista. */
internal suspend fun duplicateRule(reload: () -> Unit, api: ApiClient, rule: MailRule) {
    // The created rule is not used here; the reload that follows fetches the list again.
    rulesCall { copyRule(api, rule) }
    reload()
}
