package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.MailRule

/** Remove a regra e recarrega a lista. */
private suspend fun removeAndReload(reload: () -> Unit, api: ApiClient, rule: MailRule) {
    rulesCall { removeRule(api, rule) }
    // This runs only after rulesCall returns.
    reload()
}
