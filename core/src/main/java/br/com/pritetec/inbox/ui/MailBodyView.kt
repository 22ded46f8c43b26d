package br.com.pritetec.inbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.html.MailDocument

/**
 * Como o corpo da mensagem é exibido depende do host.
 *
 * Cada implementação recebe a mensagem e o documento já preparado, e
 * devolve ao aplicativo os links tocados ([onLink]) e o zoom ([onZoom]).
 */
interface MailBodyView {
    /**
     * Each host draws the body its own way, and links and zoom come back only through the two
     * callbacks.
     */
    @Composable
    fun Show(
        message: Message,
        document: MailDocument,
        onLink: (String) -> Unit,
        onZoom: (Float) -> Unit,
        modifier: Modifier,
    )
}
