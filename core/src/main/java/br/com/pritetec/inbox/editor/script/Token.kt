package br.com.pritetec.inbox.editor.script

/** Token léxico: um trecho de código com um [kind] de sintaxe. */
data class Token(val range: IntRange, val kind: TokenKind)
