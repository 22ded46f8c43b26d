package br.com.pritetec.inbox.ui.reader

import br.com.pritetec.inbox.api.Message

/**
 * Dados que o cabeçalho precisa: a mensagem a exibir, estado de expansão dos
 * destinatários e ação de expandir/recolher.
 */
class HeaderView(
    val latest: Message?,
    val recipientsOpen: Boolean,
    val canExpand: Boolean,
    val toggleRecipients: () -> Unit,
)
