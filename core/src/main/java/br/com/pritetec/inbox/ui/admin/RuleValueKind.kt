package br.com.pritetec.inbox.ui.admin

/** Tipo do valor de uma condição de regra. */
enum class RuleValueKind {
    /**
     * Declaration order sets ordinals, so reordering changes ordinal and compareTo results.
     */
    Text, Bool, Number, Category,
    None,
}
