package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.Registration
import br.com.pritetec.inbox.api.RegistrationApproved

/** Estado do painel de uma solicitação. */
data class RegistrationUi(
    val busy: Boolean = false,
    val error: String? = null,
    val registration: Registration? = null,
    /** Resultado ao aprovar. */
    val approved: RegistrationApproved? = null,
    /** Recusada. */
    val rejected: Boolean = false,
) {
    /** A solicitação já foi decidida? (aprovada ou recusada) */
    val decided: Boolean get() = approved != null || rejected
}
