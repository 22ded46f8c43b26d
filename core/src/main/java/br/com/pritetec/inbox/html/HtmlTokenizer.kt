package br.com.pritetec.inbox.html

/** One-pass tokenizer for HTML markup. */
internal object HtmlTokenizer {
    /**
     * How strictly a tag is matched: QUOTED lets `>` appear inside quoted attribute values,
     * SIMPLE ends the tag at the first `>`.
     */
    enum class TagSyntax(
        // Groups: closing slash, name and raw attribute text.
        val pattern: Regex
    ) {
        QUOTED("""<(/?)([a-zA-Z][a-zA-Z0-9:-]*)((?:[^>"']|"[^"]*"|'[^']*')*)>""".toRegex()),
        /**
         * Names here allow only letters and digits, so `<o:p>` is not matched and stays in the
         * text.
         */
        SIMPLE("""<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>""".toRegex())
    }

    class TagMatch(val closing: Boolean, val name: String, val attrs: String)

    /**
     * Splits [source] into the text between tags, passed to [onText], and the tags matched by
     * [syntax], passed to [onTag] with lowercased names.
     */
    fun walk(
        source: String, syntax: TagSyntax,
        onText: (String) -> Unit, onTag: (TagMatch) -> Unit
    ) {
        var pos = 0
        for (m in syntax.pattern.findAll(source)) {
            // Adjacent tags produce no empty text call.
            if (m.range.first > pos) onText(source.substring(pos, m.range.first))
            // range.last is inclusive; the next text starts just after `>`.
            pos = m.range.last + 1
            onTag(TagMatch(m.groupValues[1] == "/", m.groupValues[2].lowercase(), m.groupValues[3]))
        }
        if (pos < source.length) onText(source.substring(pos))
    }

    /**
     * Pattern for the value of attribute [name]: double-quoted, single-quoted and, if [unquoted],
     * bare values. [wordBoundary] requires a word boundary before the name.
     */
    fun attributePattern(name: String, unquoted: Boolean = true, wordBoundary: Boolean = true): Regex {
        // Group order matters: valueOf takes the first non-empty group, so an empty value like
        // `x=""` yields null.
        val value = if (unquoted) """(?:"([^"]*)"|'([^']*)'|([^\s>]+))""" else """(?:"([^"]*)"|'([^']*)')"""
        val boundary = if (wordBoundary) """\b""" else ""
        // The name is escaped, so `-` and `.` in it match literally.
        return """$boundary${Regex.escape(name)}\s*=\s*$value""".toRegex(RegexOption.IGNORE_CASE)
    }

    /** The value of the first match of [pattern] in [attrs]. */
    fun attribute(attrs: String, pattern: Regex): String? = pattern.find(attrs)?.let { valueOf(it) }

    /** The first non-empty value group of [m]. */
    fun valueOf(m: MatchResult): String? = m.groupValues.drop(1).firstOrNull { it.isNotEmpty() }
}
