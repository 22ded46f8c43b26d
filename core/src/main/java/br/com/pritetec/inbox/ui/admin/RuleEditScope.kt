package br.com.pritetec.inbox.ui.admin

/** O que o editor de regras recebe: as opções, os nomes e se é só leitura. */
class RuleEditScope(
    val choices: RuleChoices,
    val names: RuleNames,
    val readOnly: Boolean,
)
