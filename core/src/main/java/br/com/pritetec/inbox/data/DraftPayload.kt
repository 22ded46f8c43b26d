package br.com.pritetec.inbox.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Conteúdo de um rascunho: modo, destinatários, assunto, corpo e formato.
 * Campos ausentes na leitura assumem os valores padrão.
 */
@Serializable
data class DraftPayload(
    val mode: String = "new",
    @JsonNames("replyToMessageId")
    val replyToMessageId: Long? = null,

    val to: String = "",
    val cc: String = "",
    val bcc: String = "",
    val subject: String = "",

    val text: String = "",
    val html: String? = null,

    @JsonNames("noSignature")
    val noSignature: Boolean = false,
    @JsonNames("quotedMessageId")
    val quotedMessageId: Long? = null,
    /** 1 = padrão · [FORMAT_SPLIT] · [FORMAT_RICH] · [FORMAT_DOCUMENT]. */
    val format: Int = 1,
    /** Id do agente associado a este rascunho. */
    val agent: String? = null
) {
    /**
     * Format codes are stored as plain Ints in the serialized draft, so renumbering them changes
     * how saved drafts read back. Value 1, the field's default, has no constant here.
     */
    companion object {
        const val FORMAT_SPLIT = 2

        const val FORMAT_RICH = 3

        const val FORMAT_DOCUMENT = 4
    }
}
