package br.com.pritetec.inbox.ui.composer

/** A escolha de assinatura da mensagem. */
enum class SignatureChoice {
    /**
     * Declaration order fixes each entry's ordinal, so reordering changes ordinal values.
     */
    Automatic,

    Always,

    None,
}
