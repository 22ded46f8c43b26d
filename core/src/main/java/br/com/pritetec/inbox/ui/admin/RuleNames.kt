package br.com.pritetec.inbox.ui.admin

/**
 * Traduz os ids de etiqueta e categoria de uma regra em nomes; por padrão não há
 * nome (`null`).
 */
class RuleNames(
    val label: (Long) -> String? = { null },
    val category: (Long) -> String? = { null },
)
