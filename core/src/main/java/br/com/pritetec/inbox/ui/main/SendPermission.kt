package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.data.can

const val NO_REPLY = "Você não tem permissão para responder nem enviar por esta conta."

/** Checagem local da ação `reply`; avisa o usuário quando negada. */
fun AppController.canSend(projectId: Long?): Boolean {
    if (can(projectId, "reply")) return true
    notify(NO_REPLY); return false
}

/** Contas pelas quais este usuário pode enviar/responder.
 *  Só veta de cara (null) quando TODAS são barradas. */
fun AppController.senderAccounts(): List<Account>? {
    val all = accounts.value
    val ok = all.filter { can(it.projectId, "reply") }
    // With no accounts at all this returns an empty list and shows no notice; null only when
    // accounts exist and every one is barred.
    if (all.isNotEmpty() && ok.isEmpty()) {
        notify(NO_REPLY); return null
    }
    return ok
}
