package br.com.pritetec.inbox.html

/**
 * Public entry points for CSS tokenization.
 */
object CssTokens {
    /** Upper bound on the number of tokens produced for one stylesheet. */
    const val MAX_TOKENS = 100_000

    /**
     * Normalize newline-alikes: `\r\n`, `\r`, and `\f` all become `\n`; a U+0000 NULL becomes
     * U+FFFD REPLACEMENT CHARACTER. No-op when none of those occur.
     */
    fun preprocess(css: String): String {
        // Without any of these characters, the same string comes back with no copy.
        if (css.none { it == '\r' || it == '\u000C' || it == '\u0000' }) return css
        // "\r\n" must be replaced before a lone '\r', or each pair would become two newlines.
        return css.replace("\r\n", "\n").replace('\r', '\n').replace('\u000C', '\n')
            .replace('\u0000', '\uFFFD')
    }

    /**
     * Tokenize [s]. Returns null when the lexer gives up on the input.
     */
    fun tokenize(s: String): List<CssToken>? = Lexer(s).run()
}
