package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.MailRule
import br.com.pritetec.inbox.api.RuleCondition
import br.com.pritetec.inbox.api.RuleInput
import br.com.pritetec.inbox.api.toInput
import kotlinx.serialization.json.JsonPrimitive

/**
 * Converte a regra em entrada para o servidor, com os campos de texto aparados:
 * nome, valores-texto das condições e exceções, e a pasta das ações.
 */
internal fun MailRule.toTrimmedInput(): RuleInput {
    val i = toInput()
    return i.copy(
        name = i.name.trim(),
        conditions = i.conditions.map { it.trimmed() },
        exceptions = i.exceptions.map { it.trimmed() },
        actions = i.actions.map { it.copy(folderPath = it.folderPath?.trim()) },
    )
}

private fun RuleCondition.trimmed(): RuleCondition {
    val v = value
    // Only string primitives are trimmed. Numbers, booleans and non-primitive values pass through
    // unchanged.
    return if (v is kotlinx.serialization.json.JsonPrimitive && v.isString) {
        copy(value = JsonPrimitive(v.content.trim()))
    } else this
}
