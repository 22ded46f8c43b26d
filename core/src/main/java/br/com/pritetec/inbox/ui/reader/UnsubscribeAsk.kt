package br.com.pritetec.inbox.ui.reader

import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.api.UnsubscribeInfo

/** Estado da confirmação de descadastro de uma mensagem. */
data class UnsubscribeAsk(
    val message: Message,
    val info: UnsubscribeInfo? = null,
    val error: String? = null,
    val busy: Boolean = false,
)
