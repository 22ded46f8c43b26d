package br.com.pritetec.inbox.ui.composer

import br.com.pritetec.inbox.editor.QuotedMessage

/**
 * De onde o compositor parte.
 */
sealed interface ComposerStart {
    /** Compositor a partir do zero. */
    data class Fresh(
        val userHtml: String,
        val quote: QuotedMessage?,
        /** Escolha de assinatura; por padrão, a conta decide. */
        val signature: SignatureChoice = SignatureChoice.Automatic,
    ) : ComposerStart

    /** Reabertura de rascunho salvo. */
    data class Saved(val html: String) : ComposerStart
}
