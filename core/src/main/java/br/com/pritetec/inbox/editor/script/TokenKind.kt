package br.com.pritetec.inbox.editor.script

/** Kinds léxicos da fonte do template: tags HTML, sintaxe script e o texto literal. */
enum class TokenKind { Tag, Variable, Spintax, Delimiter, Keyword, Builtin, Text, Number, Comment }
