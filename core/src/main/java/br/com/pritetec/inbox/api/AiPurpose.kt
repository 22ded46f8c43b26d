package br.com.pritetec.inbox.api

// Motivos de uso da IA.
object AiPurpose {
    const val CLASSIFY = "classify"
    const val DRAFT = "draft"
    const val DRAFT_PLUS = "draft_plus"
    const val ADJUST = "adjust"
    // Tradução do conteúdo de um e-mail.
    const val TRANSLATE = "translate"

    /**
     * Lists every purpose above; a new purpose must be added here and in label, or label returns
     * its raw string.
     */
    val ALL = listOf(CLASSIFY, DRAFT, DRAFT_PLUS, ADJUST, TRANSLATE)

    // Rótulo amigável para o motivo; motivos desconhecidos voltam como vieram.
    fun label(purpose: String): String = when (purpose) {
        CLASSIFY -> "Sugerir categoria"
        DRAFT -> "Gerar resposta"
        DRAFT_PLUS -> "Resposta caprichada"
        ADJUST -> "Ajustar texto"
        TRANSLATE -> "Traduzir e-mail"
        else -> purpose
    }
}
