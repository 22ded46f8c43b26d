package br.com.pritetec.inbox.html

/**
 * One CSS token, recording its span as UTF-16 indices into the source.
 *  - [value] holds the token's string payload where it has one; empty otherwise.
 *  - [escaped] records whether the token contained an escape.
 *  - [closed] is false for a token that had no closing delimiter.
 */
class CssToken(
    val type: CssTokenType,
    /** UTF-16 start index (inclusive) in the source. */
    val start: Int,
    /** UTF-16 end index (exclusive) in the source. */
    val end: Int,
    val value: String = "",
    val escaped: Boolean = false,
    val closed: Boolean = true,
    /** Unit position for number-like tokens; -1 when unset. */
    val unitAt: Int = -1,
)
