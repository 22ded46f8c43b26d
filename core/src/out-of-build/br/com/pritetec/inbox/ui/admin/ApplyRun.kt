package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.SignatureModel
import br.com.pritetec.inbox.ui.components.FormRunner

/** A signature model paired with whether it is enabled and the runner that applies it. */
class ApplyRun(
    val model: SignatureModel,
    val enabled: Boolean,
    val runner: FormRunner,
)
