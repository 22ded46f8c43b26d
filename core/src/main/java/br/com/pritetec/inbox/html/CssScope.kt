package br.com.pritetec.inbox.html

/**
 * `<style>` scoper: prefix every selector in a stylesheet with `#<scope> ` so it styles only this
 * message's own subtree. `#id` tokens are renamed to `#<scope>-id`. Leading `:root` / `html` / `body`
 * segments are stripped so the rule applies to the scope container. Selectors that can't be scoped
 * safely are dropped rather than applied document-wide.
 */
object CssScope {

    /**
     * Example with scope `m1`: `html > body #main a{color:red}` becomes `#m1 #m1-main
     * a{color:red}`.
     */
    fun scope(css: String, scope: String): String =
        StringBuilder().also { rules(css, scope, it, depth = 0) }.toString()

    /** Walk the top level: emit `@media`/`@supports` wrappers, drop other at-rules, scope style rules. */
    private fun rules(css: String, scope: String, out: StringBuilder, depth: Int) {
        var i = 0
        while (i < css.length) {
            // A stray ';' or '}' between rules is skipped here, so it never starts a rule.
            while (i < css.length && (css[i].isWhitespace() || css[i] == ';' || css[i] == '}')) i++
            if (i >= css.length) break
            val next = if (css[i] == '@') atRule(css, i, scope, out, depth) else styleRule(css, i, scope, out)
            if (next == null) break      // stylesheet ended inside an unterminated rule: stop, drop it
            i = next
        }
    }

    private fun atRule(css: String, start: Int, scope: String, out: StringBuilder, depth: Int): Int? {
        val n = css.length
        var j = start + 1
        while (j < n && (css[j].isLetterOrDigit() || css[j] == '-')) j++
        val name = css.substring(start + 1, j).lowercase()
        // A ';' or '{' inside parentheses or a string doesn't end the prelude, so `url(a;b)` stays
        // whole.
        val stop = scanTo(css, j, setOf('{', ';'))
        if (stop >= n) return null                                              // truncated
        if (css[stop] == ';') return stop + 1                                   // bodyless at-rule (@charset, @import): drop
        val close = matching(css, stop)
        val prelude = css.substring(j, stop).trim()
        if ((name == "media" || name == "supports") && depth < MAX_DEPTH) {
            val inner = StringBuilder()
            // When close equals the length (unclosed), the body runs to the end of input. Past
            // MAX_DEPTH the whole block is skipped.
            rules(css.substring(stop + 1, minOf(close, n)), scope, inner, depth + 1)
            // A wrapper whose body scoped to nothing is dropped rather than emitted empty.
            if (inner.isNotEmpty()) out.append('@').append(name).append(' ').append(prelude)
                .append('{').append(inner).append('}')
        }
        // Other at-rules (`@font-face`, `@keyframes`, …) are skipped along with their whole body.
        // An unclosed one yields length + 1, which ends the walk.
        return close + 1
    }

    /** Scope one style rule; returns the index past it, or null if it was truncated. */
    private fun styleRule(css: String, start: Int, scope: String, out: StringBuilder): Int? {
        val n = css.length
        val open = scanTo(css, start, setOf('{', '}', ';'))
        if (open >= n) return null      // end of input before '{': a truncated rule is dropped, not inlined
        if (css[open] != '{') return open + 1   // stray ';' / '}' at the top of the sheet: drop it
        val close = matching(css, open)
        val block = css.substring(open + 1, minOf(close, n))
        // Selectors that can't be scoped are removed one by one. If none are left, the rule is
        // dropped.
        val selectors = splitTop(css.substring(start, open)).mapNotNull { selector(it.trim(), scope) }
        // A block that still holds a top-level '{' (nested or left unclosed) is dropped rather than
        // emitted as a flat declaration block.
        if (selectors.isNotEmpty() && scanTo(block, 0, setOf('{')) >= block.length)
            out.append(selectors.joinToString(",")).append('{').append(block.trim()).append('}')
        // An unclosed but flat block still gets emitted up to the end of input. Then length + 1
        // stops the caller.
        return close + 1
    }

    // ---- brace / string / parenthesis matching ---------------------------------------------------

    /** Scan for the first char in [stops] at bracket/paren depth 0, skipping strings; returns its index or the length. */
    private fun scanTo(s: String, from: Int, stops: Set<Char>): Int {
        var i = from
        var depth = 0
        while (i < s.length) {
            when (val c = s[i]) {
                '"', '\'' -> i = skipString(s, i)
                '\\' -> i += 2
                '/' -> i = if (s.getOrNull(i + 1) == '*') skipComment(s, i) else i + 1
                '(', '[' -> { depth++; i++ }
                ')', ']' -> { if (depth > 0) depth--; i++ }
                else -> {
                    if (depth == 0 && c in stops) return i
                    i++
                }
            }
        }
        // Returning the length means "not found", so callers test `>= length`.
        return s.length
    }

    /** With `s[open] == '{'`, the index of its matching '}' (or the length if unclosed), tracking nesting. */
    private fun matching(s: String, open: Int): Int {
        var i = open + 1
        var depth = 1
        while (i < s.length) {
            when (val c = s[i]) {
                '"', '\'' -> i = skipString(s, i)
                '\\' -> i += 2
                '/' -> i = if (s.getOrNull(i + 1) == '*') skipComment(s, i) else i + 1
                '{' -> { depth++; i++ }
                '}' -> { depth--; if (depth == 0) return i; i++ }
                else -> i++
            }
        }
        return s.length
    }

    /** With `s[at]` the opening quote, the index just past the string literal (a newline also ends it). */
    private fun skipString(s: String, at: Int): Int {
        val quote = s[at]
        var i = at + 1
        // A newline also ends the string, so one stray quote can't swallow the rest of the sheet.
        while (i < s.length && s[i] != quote && s[i] != '\n') i += if (s[i] == '\\') 2 else 1
        return i + 1
    }

    /** With `s[at]` starting a comment opener, the index just past its closer (or the length if unclosed). */
    private fun skipComment(s: String, at: Int): Int {
        val end = s.indexOf("*/", at + 2)
        return if (end < 0) s.length else end + 2
    }

    /** Split on top-level commas, tracking brackets and strings so attribute/function ones don't split. */
    private fun splitTop(s: String): List<String> {
        val parts = ArrayList<String>()
        var start = 0
        while (true) {
            // Empty pieces are kept. selector() returns null for them, so `a,,b` scopes to `a` and
            // `b`.
            val c = scanTo(s, start, setOf(','))
            parts.add(s.substring(start, c))
            if (c >= s.length) break
            start = c + 1
        }
        return parts
    }

    // ---- selector scoping ------------------------------------------------------------------------

    /**
     * Prefix one selector with `#<scope> `, anchoring it so it styles only the message and its own
     * descendants. Ids are renamed into the scope's namespace first. Root selectors are stripped
     * (`html body a`, `:root p`, `body`) rather than rejected, so such a compound degrades to its
     * remaining part, or to the scope itself; selectors that can't be scoped (leading `+`/`~`
     * combinators) are dropped.
     */
    fun selector(raw: String, scope: String): String? {
        if (raw.isEmpty()) return null
        // Ids are renamed first, so strings are skipped consistently. A renamed `#body` can never
        // match as a root word.
        val (sel, root) = stripRoot(renameIds(raw, scope)) ?: return null
        var s = sel.trim()
        if (s.startsWith("+") || s.startsWith("~")) return null   // those combinators can't follow the scope id
        if (s.startsWith(">")) s = s.substring(1).trimStart()     // a leading '>' becomes a descendant combinator
        return when {
            s.isNotEmpty() -> "#$scope $s"
            // A selector that was only root words, like `body` or `html > body`, styles the scope
            // container itself.
            root -> "#$scope"
            else -> null
        }
    }

    /** Root element words; these resolve to the scope container itself. */
    private val ROOT_WORDS = listOf("html", "body", ":root")

    /**
     * Strip leading `html` / `body` / `:root` segments (joined by whitespace or `>`). Word match is
     * case-insensitive and requires a word boundary, so `bodyguard` is not a root word, and stops
     * before a directly attached `.`, `#`, `:` or `[` suffix. Returns (rest, wasRoot), or null when a
     * `+`/`~` combinator follows a root segment, which can't be scoped.
     */
    private fun stripRoot(sel: String): Pair<String, Boolean>? {
        var at = 0
        var root = false
        while (true) {
            val len = rootWordAt(sel, at)
            if (len == 0) break
            root = true
            at += len
            val t = skipSpaces(sel, at)
            // `body.dark p` keeps `.dark p` and becomes `#m1 .dark p`.
            if (at < sel.length && sel[at] in ".#:[") break                        // no combinator: `html.cls` stays
            // Consuming '>' lets `html > body` strip both words.
            if (t < sel.length && sel[t] == '>') { at = skipSpaces(sel, t + 1); continue }
            if (t < sel.length && (sel[t] == '+' || sel[t] == '~')) return null    // can't follow the scope id
            at = t
        }
        return sel.substring(at) to root
    }

    /** With a root word at [at] (case-insensitive, word not followed by an ident char), its length, else 0. */
    private fun rootWordAt(s: String, at: Int): Int {
        for (w in ROOT_WORDS) {
            if (s.regionMatches(at, w, 0, w.length, ignoreCase = true)) {
                val next = s.getOrNull(at + w.length)
                if (next == null || next !in 'a'..'z' && next !in 'A'..'Z' && next !in "0123456789_-") return w.length
            }
        }
        return 0
    }

    private fun skipSpaces(s: String, from: Int): Int {
        var i = from
        while (i < s.length && s[i].isWhitespace()) i++
        return i
    }

    /** Rename each `#ident` token (outside strings/attribute values) to `#<scope>-ident`, namespacing ids. */
    private fun renameIds(s: String, scope: String): String {
        val out = StringBuilder(s.length + 16)
        var i = 0
        var bracket = 0
        while (i < s.length) {
            when (val c = s[i]) {
                '"', '\'' -> {
                    // skipString returns length + 1 for an unterminated string, so clamp it.
                    val end = minOf(skipString(s, i), s.length)
                    out.append(s, i, end)
                    i = end
                }
                '[' -> { bracket++; out.append(c); i++ }
                ']' -> { if (bracket > 0) bracket--; out.append(c); i++ }
                '#' -> {
                    // '#' inside `[...]` or before a non-name char is copied as-is.
                    if (bracket == 0 && isIdStart(s, i + 1)) out.append('#').append(scope).append('-')
                    else out.append(c)
                    i++
                }
                else -> { out.append(c); i++ }
            }
        }
        return out.toString()
    }

    /**
     * Digits and a backslash count here, so `#1a` and escaped ids are renamed too.
     */
    private fun isIdStart(s: String, i: Int): Boolean =
        i < s.length && (s[i].isLetterOrDigit() || s[i] == '_' || s[i] == '-' || s[i] == '\\')

    /** Cap on nested `@media`/`@supports` depth, bounding recursion. */
    const val MAX_DEPTH = 16
}
