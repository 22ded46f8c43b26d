@file:JvmName("ToolTabsKt")

package br.com.pritetec.inbox.ui.main

// ============================================================================
// Identidades de teste estáveis das abas de ferramentas
// ============================================================================

/** Testtag estável do botão que ativa a aba da ferramenta ("tool-" + nome do kind em minúsculas). */
fun toolTabTag(kind: ToolKind): String = "tool-${kind.name.lowercase()}"

/** Testtag do "×" que fecha a aba da ferramenta. */
fun toolTabCloseTag(kind: ToolKind): String = "tool-close-${kind.name.lowercase()}"
