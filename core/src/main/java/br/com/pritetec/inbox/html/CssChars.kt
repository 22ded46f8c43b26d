@file:JvmName("CssTokensKt")

package br.com.pritetec.inbox.html

// ---- character classes ---------------------------------------------------------------------------

internal fun isWs(c: Int) = c == '\n'.code || c == '\t'.code || c == ' '.code
internal fun isDigit(c: Int) = c in '0'.code..'9'.code

// name-start: letter or '_' or any non-ASCII code point (>= 0x80).
internal fun isNameStart(c: Int) = (c in 'a'.code..'z'.code) || (c in 'A'.code..'Z'.code) || c == '_'.code || c >= 0x80

/**
 * Digits and '-' can continue a name but never start one, so `a-1` is a name while `1a` starts
 * with a digit.
 */
internal fun isName(c: Int) = isNameStart(c) || isDigit(c) || c == '-'.code

// a control character other than tab, newline, form feed or carriage return, or DEL.
internal fun isNonPrintable(c: Int): Boolean =
    // 0x00-0x08, VT 0x0B, 0x0E-0x1F, DEL 0x7F
    (c in 0x0..0x08) || (c == 0x0B) || (c in 0x0E..0x1F) || (c == 0x7F)
