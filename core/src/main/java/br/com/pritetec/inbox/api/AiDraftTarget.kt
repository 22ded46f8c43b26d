package br.com.pritetec.inbox.api

/** Alvo de um rascunho da IA: qual mensagem e se o histórico deve ser incluído. */
data class AiDraftTarget(
    val messageId: Long? = null,
    val withHistory: Boolean = true,
)
