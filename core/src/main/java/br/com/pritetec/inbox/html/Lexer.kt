/*
 * Splits a CSS string into CssToken values in one left-to-right pass. Each token records its start
 * and end offsets in the source, and name, string and URL tokens also carry a decoded value and
 * whether an escape was seen. run repeatedly calls next, which looks at the current character and
 * up to two more through c, then hands off to a helper such as string, numeric, identLike or
 * named. Every helper advances the shared cursor i past what it consumed. The cursor and the
 * output list are instance state, so a second run finds i already at n and returns the same list.
 */
package br.com.pritetec.inbox.html

/** Single-pass CSS tokenizer. */
internal class Lexer(private val s: String) {
    private var i = 0
    private val n = s.length
    private val out = ArrayList<CssToken>()

    fun run(): List<CssToken>? {
        while (i < n) {
            // The check runs before each token is added, so the list never exceeds MAX_TOKENS, and
            // input needing more yields null rather than a truncated list.
            if (out.size >= CssTokens.MAX_TOKENS) return null // too many tokens: give up
            out += next()
        }
        return out
    }

    /**
     * Returns -1 past the end so lookahead can probe beyond the string without bounds checks; -1
     * matches no character code.
     */
    private fun c(k: Int) = if (k < n) s[k].code else -1

    /**
     * Moves the cursor to start + len, so callers pass the punctuation length, e.g. 4 for "<!--".
     */
    private fun simple(type: CssTokenType, start: Int, len: Int = 1): CssToken {
        i = start + len
        return CssToken(type, start, i)
    }

    private fun next(): CssToken {
        val start = i
        val ch = s[i]
        return when {
            // An unterminated comment swallows the rest of the input: close is -1, so i jumps to
            // n.
            ch == '/' && c(i + 1) == '*'.code -> {
                val close = s.indexOf("*/", i + 2)
                i = if (close < 0) n else close + 2
                CssToken(CssTokenType.Comment, start, i)
            }
            isWs(ch.code) -> { skipSpaces(); CssToken(CssTokenType.Whitespace, start, i) }
            ch == '"' || ch == '\'' -> string(ch)
            // A hash token needs a name character or a valid escape after "#"; a lone "#" falls
            // through to Delim.
            ch == '#' && (isName(c(i + 1)) || validEscape(i + 1)) -> {
                i++; named(CssTokenType.Hash, start)
            }
            ch == '(' -> simple(CssTokenType.OpenParen, start)
            ch == ')' -> simple(CssTokenType.CloseParen, start)
            ch == '[' -> simple(CssTokenType.OpenSquare, start)
            ch == ']' -> simple(CssTokenType.CloseSquare, start)
            ch == '{' -> simple(CssTokenType.OpenCurly, start)
            ch == '}' -> simple(CssTokenType.CloseCurly, start)
            ch == ',' -> simple(CssTokenType.Comma, start)
            ch == ':' -> simple(CssTokenType.Colon, start)
            ch == ';' -> simple(CssTokenType.Semicolon, start)
            // This test comes before the CDC and identifier checks, so "-5" becomes a number,
            // while "-->" and "-x" fail it and reach the later branches.
            startsNumber(i) -> numeric(start)
            ch == '-' && c(i + 1) == '-'.code && c(i + 2) == '>'.code -> simple(CssTokenType.Cdc, start, 3)
            ch == '<' && s.startsWith("!--", i + 1) -> simple(CssTokenType.Cdo, start, 4)
            ch == '@' && startsIdent(i + 1) -> {
                i++; named(CssTokenType.AtKeyword, start)
            }
            startsIdent(i) -> identLike(start)
            else -> simple(CssTokenType.Delim, start)
        }
    }

    /**
     * The caller has already stepped past "#" or "@", so the value excludes that prefix while the
     * token span still includes it from start.
     */
    private fun named(type: CssTokenType, start: Int): CssToken {
        val sb = StringBuilder();
        val escaped = name(sb); return CssToken(type, start, i, sb.toString(), escaped)
    }

    /** Consumes a run of name code points and escapes into [sb]; returns whether any escape was seen. */
    private fun name(sb: StringBuilder): Boolean {
        var escaped = false
        while (i < n) {
            if (isName(s[i].code)) {
                sb.append(s[i++])
            } else if (validEscape(i)) {
                i++; escaped = true; escapedCodePoint(sb)
            } else break
        }
        return escaped
    }

    /**
     * Called with i just past the backslash. Up to six hex digits are read and one following
     * whitespace is consumed, so "\41 b" yields "A" and resumes at "b". Zero, surrogates and
     * values above the maximum code point become U+FFFD.
     */
    private fun escapedCodePoint(sb: StringBuilder) {
        if (i >= n) {
            sb.append('\uFFFD')
            return
        }
        val ch = s[i]
        if (!isHex(ch)) {
            sb.append(s[i++]); return
        } // literal char
        var cp = 0;
        var digits = 0
        while (digits < 6 && i < n && isHex(s[i])) {
            cp = cp * 16 + s[i++].digitToInt(16); digits++
        }
        if (i < n && isWs(s[i].code)) i++ // consume one trailing whitespace
        sb.append(if (cp == 0 || cp > Character.MAX_CODE_POINT || cp in 0xD800..0xDFFF) "\uFFFD"
        else HtmlEscape.codePointToString(cp))
    }

    private fun identLike(start: Int): CssToken {
        val sb = StringBuilder()
        val escaped = name(sb)
        val value = sb.toString()
        // A name followed by "(" becomes a Function token unless the name is url in any letter
        // case.
        if (c(i) != '('.code) return CssToken(CssTokenType.Ident, start, i, value, escaped)
        i++
        if (!value.equals("url", true)) return CssToken(CssTokenType.Function, start, i, value, escaped)
        // Lookahead uses k, not i, so for url( followed by a quote the cursor stays after "(" and
        // the quoted string becomes its own token.
        var k = i
        while (k < n && isWs(s[k].code)) k++
        if (k < n && (s[k] == '"' || s[k] == '\'')) return CssToken(CssTokenType.Function, start, i, value, escaped)
        return url(start, escaped)
    }

    /**
     * Entered with i past "(". Whitespace is accepted only right before ")": in "url( a b )" the
     * space before b leads to BadUrl. Input ending first gives a Url token with closed = false.
     */
    private fun url(start: Int, nameEscaped: Boolean): CssToken {
        skipSpaces()
        val sb = StringBuilder()
        var escaped = nameEscaped
        while (i < n) {
            val ch = s[i]
            when {
                ch == ')' -> {
                    i++; return CssToken(CssTokenType.Url, start, i, sb.toString(), escaped)
                }
                isWs(ch.code) -> {
                    skipSpaces(); if (i < n && s[i] != ')') return badUrl(start)
                }

                ch == '\\' && validEscape(i) -> {
                    i++; escaped = true; escapedCodePoint(sb)
                }

                // A backslash reaches this branch only when validEscape failed, meaning a newline
                // follows it.
                ch == '"' || ch == '\'' || ch == '(' || ch == '\\' ||
                    isNonPrintable(ch.code) -> return badUrl(start)

                else -> sb.append(s[i++])
            }
        }
        return CssToken(CssTokenType.Url, start, i, sb.toString(), escaped, closed = false)
    }

    private fun skipSpaces() {
        while (i < n && isWs(s[i].code)) i++
    }

    /**
     * Skips past the next ")", jumping escapes two characters at a time so an escaped ")" does not
     * end it; minOf keeps i within n.
     */
    private fun badUrl(start: Int): CssToken {
        while (i < n) {
            val ch = s[i]
            if (ch == ')') {
                i++; break
            }
            if (validEscape(i)) {
                i = minOf(i + 2, n); continue
            }
            i++
        }
        return CssToken(CssTokenType.BadUrl, start, i)
    }

    private fun string(quote: Char): CssToken {
        val start = i++
        val sb = StringBuilder()
        var escaped = false
        while (i < n) {
            val ch = s[i]
            when {
                ch == quote -> {
                    i++; return CssToken(CssTokenType.Str, start, i, sb.toString(), escaped)
                }

                // The newline is left unconsumed, so the next token starts there as whitespace.
                ch == '\n' -> return CssToken(CssTokenType.BadStr, start, i) // not consumed

                ch == '\\' -> {
                    escaped = true; i++
                    if (i < n) {
                        // Backslash-newline is a line continuation: both are consumed and nothing
                        // is appended.
                        if (s[i] == '\n') {
                            i++
                        } else {
                            escapedCodePoint(sb)
                        }
                    }
                }

                else -> sb.append(s[i++])
            }
        }
        return CssToken(CssTokenType.Str, start, i, sb.toString(), escaped, closed = false) // EOF auto-closes
    }

    /**
     * A unit after the number makes a Dimension, and unitAt marks where it begins; "12px" gives
     * unitAt start + 2 and value "px".
     */
    private fun numeric(start: Int): CssToken {
        number()
        val numberEnd = i
        if (startsIdent(i)) {
            val sb = StringBuilder()
            val escaped = name(sb)
            return CssToken(CssTokenType.Dimension, start, i, sb.toString(), escaped, unitAt = numberEnd)
        }
        // The length i + 1 - start makes simple place the cursor just past "%".
        if (c(i) == '%'.code) return simple(CssTokenType.Percentage, start, i + 1 - start)
        return CssToken(CssTokenType.Number, start, i)
    }

    /**
     * An exponent is taken only when a digit follows, so "3e5" is one number, while in "2em" the
     * "e" is left for the unit "em".
     */
    private fun number() {
        if (s[i] == '+' || s[i] == '-') i++
        digits()
        if (c(i) == '.'.code && isDigit(c(i + 1))) {
            i++; digits()
        }
        if (c(i) == 'e'.code || c(i) == 'E'.code) {
            val k = if (c(i + 1) == '+'.code || c(i + 1) == '-'.code) i + 2 else i + 1
            if (isDigit(c(k))) {
                i = k; digits()
            }
        }
    }

    private fun digits() {
        while (i < n && isDigit(s[i].code)) i++
    }

    /**
     * At end of input c returns -1, so a trailing backslash still counts as a valid escape.
     */
    private fun validEscape(k: Int) = c(k) == '\\'.code && c(k + 1) != '\n'.code

    /**
     * A leading "--" alone starts an identifier, so names such as "--x" lex as Ident.
     */
    private fun startsIdent(k: Int): Boolean = when (c(k)) {
        '-'.code -> isNameStart(c(k + 1)) || c(k + 1) == '-'.code || validEscape(k + 1)
        else -> isNameStart(c(k)) || validEscape(k)
    }

    private fun startsNumber(k: Int) = when (c(k)) {
        '+'.code, '-'.code -> isDigit(c(k + 1)) || (c(k + 1) == '.'.code && isDigit(c(k + 2)))
        '.'.code -> isDigit(c(k + 1))
        else -> isDigit(c(k))
    }

    private fun isHex(ch: Char) = ch in '0'..'9' || ch in 'a'..'f' || ch in 'A'..'F'
}
