package br.com.pritetec.inbox.ui.components

/**
 * O substantivo de uma seleção múltipla e o seu gênero, que conjuga a ação ("Marcar todas/todos").
 */
data class MultiNoun(val plural: String, val feminine: Boolean) {
    /**
     * The noun's gender picks the agreeing form of "all", so feminine nouns get "todas".
     */
    val all get() = if (feminine) "Marcar todas" else "Marcar todos"
}
