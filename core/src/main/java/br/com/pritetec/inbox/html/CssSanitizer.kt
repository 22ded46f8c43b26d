package br.com.pritetec.inbox.html

/**
 * Reescreve o CSS token a token: funções e propriedades perigosas viram `x-blocked`,
 * @import/@font-face somem inteiras, e URLs só passam como data: ou quando
 * RemoteImages as aceita; o resto vira `none`.
 */
object CssSanitizer {

    private const val BLOCKED = "x-blocked"

    // Funções conhecidas por levar URL ou disparar carga remota na renderização.
    // As demais funções (rgb, rgba, hsl, var, calc...) passam.
    private val blockedFunctions = setOf(
        "image-set", "-webkit-image-set",
        "cross-fade", "-webkit-cross-fade",
        "element", "-moz-element",
        "expression",
        "image", "-webkit-image",
        "src",
    )

    // Propriedades que carregam execução por si só (XBL, filtros de IE). Só o nome da
    // propriedade vira x-blocked — o valor e o resto da regra ficam.
    private val blockedProperties = setOf("-moz-binding", "behavior")

    // Essas at-rules somem inteiras, com o bloco ou até o `;`.
    private val droppedAtRules = setOf("import", "font-face")

    private val plainUrlChar: (Char) -> Boolean = { it in 'a'..'z' || it in 'A'..'Z' || it in "0123456789+/=:;,.-_%!*~&?@\$#" }

    fun sanitize(css: String, images: RemoteImages? = null): String {
        val pre = CssTokens.preprocess(css)
        val tokens = CssTokens.tokenize(pre) ?: return ""
        return CssWriter(pre, tokens, images).let {
            var k = 0
            // Every branch of write returns an index greater than k, so this loop always advances.
            while (k < tokens.size) k = it.write(k)
            it.out.toString()
        }.trim()
    }

    private class CssWriter(val s: String, val tokens: List<CssToken>, val images: RemoteImages?) {
        val out = StringBuilder(s.length + 16)

        private fun source(t: CssToken) { out.append(s, t.start, t.end) }
        /**
         * prefix skips the leading `@` or `#`. A Function token drops its `(` because function()
         * appends its own.
         */
        private fun name(t: CssToken, prefix: Int = 0) =
            if (t.escaped) CssEscape.ident(t.value)
            else s.substring(t.start + prefix, t.end - if (t.type == CssTokenType.Function) 1 else 0)

        // Devolve o índice do próximo token a lidar.
        fun write(k: Int): Int {
            val t = tokens[k]
            when (t.type) {
                CssTokenType.Comment, CssTokenType.Cdo, CssTokenType.Cdc -> out.append(' ')
                CssTokenType.AtKeyword -> {
                    // Compared in lowercase, so `@IMPORT` is dropped too.
                    if (t.value.lowercase() in droppedAtRules) { out.append(' '); return skipAtRule(k) }
                    out.append('@').append(name(t, 1))
                }
                CssTokenType.Ident -> out.append(if (isBlockedProperty(k)) BLOCKED else name(t))
                CssTokenType.Hash -> out.append('#').append(name(t, 1))
                CssTokenType.Function -> return function(k)
                CssTokenType.Url -> out.append(url(t.value, plain = t.takeIf { !it.escaped && it.closed }?.let { s.substring(it.start, it.end) }))
                CssTokenType.BadUrl -> out.append("none")
                CssTokenType.Str ->
                    if (t.escaped || !t.closed) out.append(CssEscape.string(t.value))
                    else source(t)
                CssTokenType.BadStr -> out.append("\"\"")
                CssTokenType.Dimension ->
                    if (t.escaped) out.append(s, t.start, t.unitAt).append(CssEscape.unit(t.value))
                    else source(t)
                // A lone backslash delimiter is omitted from the output.
                CssTokenType.Delim -> if (s[t.start] != '\\') source(t)
                else -> source(t)
            }
            return k + 1
        }

        private fun isBlockedProperty(k: Int): Boolean {
            if (tokens[k].value.lowercase() !in blockedProperties) return false
            val next = tokens.getOrNull(skipSpaces(k + 1))
            // The name is blocked only when a colon follows, skipping whitespace, i.e. as a
            // declaration name. `behavior` used as a value is left alone.
            return next?.type == CssTokenType.Colon
        }

        private fun function(k: Int): Int {
            val t = tokens[k]
            val name = t.value.lowercase()
            if (name == "url") return urlFunction(k)
            // Only the function token is consumed here. Its arguments still pass through write, so
            // a url() nested inside image-set goes through urlFunction too.
            out.append(if (name in blockedFunctions) BLOCKED else name(t)).append('(')
            return k + 1
        }

        private fun urlFunction(k: Int): Int {
            var j = skipSpaces(k + 1)
            val arg = tokens.getOrNull(j)
            if (arg == null || arg.type != CssTokenType.Str) {
                // url( sem string como argumento: não sobrevive.
                out.append("none")
                return skipBlock(k)
            }
            j = skipSpaces(j + 1)
            val close = tokens.getOrNull(j)
            if (close == null || close.type == CssTokenType.CloseParen) {
                val plain = (!tokens[k].escaped && !arg.escaped && arg.closed)
                    .takeIf { it }?.let { "url(${s.substring(arg.start, arg.end)})" }
                out.append(url(arg.value, plain))
                // At the end of the tokens j equals tokens.size, which ends the loop in sanitize.
                // Otherwise j + 1 also consumes the closing parenthesis.
                return if (close == null) j else j + 1
            }
            // url("x" y): sobra depois da string, não sobrevive.
            out.append("none")
            return skipBlock(k)
        }

        private fun skipSpaces(from: Int): Int {
            var j = from
            while (j < tokens.size && tokens[j].type == CssTokenType.Whitespace) j++
            return j
        }

        // data: fica (no original se for simples, senão reescrito como string); URL web
        // só sobrevive se RemoteImages devolver um endereço, senão vira none.
        private fun url(raw: String, plain: String?): String {
            val value = raw.trim()
            if (value.startsWith("data:", ignoreCase = true)) {
                // && binds tighter than ||. The original text is kept either when every char of
                // raw is in plainUrlChar, or when plain is a quoted url("…") or url('…').
                val safe = plain != null && raw.all(plainUrlChar) ||
                    plain?.startsWith("url(\"") == true || plain?.startsWith("url('") == true
                return if (safe && plain != null) plain else "url(${CssEscape.string(value)})"
            }
            val web = value.takeIf { HtmlLinks.isWeb(it) }
                ?: value.takeIf { it.startsWith("//") }?.let { "https:$it" }
            val accepted = web?.let { images?.offer(it) }
            // The address returned by offer is written, not the original.
            return if (accepted != null) "url(\"${encodeUrl(accepted)}\")" else "none"
        }

        // Escapa com %XX o que quebraria o url("...") gerado: aspas, parênteses, barra
        // invertida, espaço e controles.
        private fun encodeUrl(url: String) = buildString {
            url.forEach {
                // Example: '"' (0x22) becomes %22 and a tab (0x9) is padded to %09.
                if (it in "\"'()\\" || it <= ' ' || it.code == 0x7F) {
                    append('%').append(it.code.toString(16).uppercase().padStart(2, '0'))
                } else append(it)
            }
        }

        // Pula do token k até o token que fecha o bloco aberto por ele, respeitando
        // o aninhamento de (), {} e [].
        private fun skipBlock(k: Int): Int {
            val closers = ArrayList<CssTokenType>()
            for (j in k until tokens.size) {
                val closing = closerOf(tokens[j].type)
                when {
                    closing != null -> closers.add(closing)
                    // closers works as a stack. A closing token only pops when it matches the top,
                    // so a stray ) inside {…} is ignored. An unclosed block consumes everything up
                    // to tokens.size.
                    closers.lastOrNull() == tokens[j].type -> {
                        closers.removeAt(closers.size - 1)
                        if (closers.isEmpty()) return j + 1
                    }
                }
            }
            return tokens.size
        }

        // Pula até `;` no nível atual, para antes do `}` do bloco pai, ou come
        // inteiro o bloco `{...}` da regra.
        private fun skipAtRule(k: Int): Int {
            val closers = ArrayList<CssTokenType>()
            for (j in k + 1 until tokens.size) {
                // Only `;` and `}` at depth zero end the rule. That `}` belongs to the parent
                // block, so it is left for write to emit.
                if (closers.isEmpty()) when (tokens[j].type) {
                    CssTokenType.Semicolon -> return j + 1
                    CssTokenType.CloseCurly -> return j
                    // skipBlock starts on the `{` itself, so it pushes it and returns past the
                    // matching `}`.
                    CssTokenType.OpenCurly -> return skipBlock(j)
                    else -> Unit
                }
                val closing = closerOf(tokens[j].type)
                when {
                    closing != null -> closers.add(closing)
                    closers.lastOrNull() == tokens[j].type -> closers.removeAt(closers.size - 1)
                }
            }
            return tokens.size
        }

        private fun closerOf(type: CssTokenType) = when (type) {
            CssTokenType.Function, CssTokenType.OpenParen -> CssTokenType.CloseParen
            CssTokenType.OpenCurly -> CssTokenType.CloseCurly
            CssTokenType.OpenSquare -> CssTokenType.CloseSquare
            else -> null
        }
    }
}
