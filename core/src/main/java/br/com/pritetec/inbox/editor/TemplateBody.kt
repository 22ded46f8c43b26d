package br.com.pritetec.inbox.editor

import br.com.pritetec.inbox.api.Template
import br.com.pritetec.inbox.editor.script.ScriptOutput
import br.com.pritetec.inbox.editor.script.ScriptSession
import br.com.pritetec.inbox.editor.script.TemplatePart
import br.com.pritetec.inbox.editor.script.TemplateParts
import br.com.pritetec.inbox.editor.script.TemplateScriptError
import br.com.pritetec.inbox.html.FontNormalizer
import br.com.pritetec.inbox.html.HtmlEscape
import br.com.pritetec.inbox.html.HtmlText
import br.com.pritetec.inbox.html.SendHtml
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Bridges a [Template] to the compose pipeline. The body is stored as html, but templates that
 * hold markdown alone are converted with [RichMarkdown].
 */
object TemplateBody {

    /** The body as html. Document html is used as it is; markdown only goes through [RichMarkdown]. */
    fun html(t: Template): String =
        t.bodyHtml?.takeIf { it.isNotBlank() } ?: RichMarkdown.toHtml(t.bodyMd)

    /** The body as plain text, for previews and any place that cannot render html. */
    fun plainText(t: Template): String {
        // Without document html, the text is the markdown source with whitespace collapsed, not a
        // rendering of it.
        val raw = t.bodyHtml?.takeIf { it.isNotBlank() }
            ?: return HtmlText.collapseSpaces(t.bodyMd).trim()
        // Style and script elements go first so their contents do not leak into the text once the
        // tags are stripped.
        val withoutStyle = HtmlText.dropElements(raw, "style|script")
        // Tags become a space so words in adjacent elements do not merge. Entities are decoded
        // only after stripping, so a decoded `&lt;` is never taken for a tag.
        return HtmlText.collapseSpaces(HtmlEscape.decodeEntities(HtmlText.stripTags(withoutStyle, " ")))
            .trim()
    }

    /**
     * The message the compose box is seeded with: the signature variable dropped when asked, then
     * control code run when the body holds it (its text parts filled like a plain body), otherwise
     * spintax and `{tokens}` filled, then the font normalizer and the send sanitizer.
     */
    fun forInsert(t: Template, ctx: VariableContext, withoutSignature: Boolean): String {
        // The signature is removed before the code check, so `{assinatura}` never reaches filling
        // or a script.
        val source = html(t).let { if (withoutSignature) signatureVariable.replace(it, "") else it }
        val filled = if (TemplateParts.hasCode(source)) runCode(TemplateParts.parse(source), ctx)
            else fillText(source, ctx)
        // Sanitizing comes last so that script output and filled values pass through it too.
        return SendHtml.sanitize(FontNormalizer.normalize(filled), SendHtml.Policy.AUTHORED, false)
    }

    /**
     * Why [html] cannot be run, or null when it holds no control code. Otherwise the result of
     * [ScriptSession.check], or the message of the error it throws.
     */
    fun codeError(html: String): String? {
        if (!TemplateParts.hasCode(html)) return null
        return try {
            ScriptSession.check(TemplateParts.parse(html))
        } catch (e: TemplateScriptError) {
            e.message
        }
    }

    /**
     * The session is closed even when a part throws. Expression results and block text are
     * escaped, while block html is appended unescaped.
     */
    private fun runCode(parts: List<TemplatePart>, ctx: VariableContext): String =
        ScriptSession(scriptGlobals(ctx)).use { session ->
            buildString {
                for (p in parts) when (p) {
                    is TemplatePart.Text -> append(fillText(p.html, ctx))
                    is TemplatePart.Expr -> append(asHtml(session.expression(p)))
                    is TemplatePart.Block -> for (out in session.block(p)) append(
                        when (out) {
                            is ScriptOutput.Text -> asHtml(out.text)
                            is ScriptOutput.Html -> out.html
                        },
                    )
                }
            }
        }

    /** Spintax resolved, then every `{token}` filled with its value escaped; unresolved ones stay as written. */
    private fun fillText(html: String, ctx: VariableContext): String =
        TemplateVariables.pattern.replace(Spintax.apply(html)) { m ->
            TemplateVariables.resolve(m, ctx)?.let(::asHtml) ?: m.value
        }

    /**
     * The globals a script runs with: `contato`, `usuario`, `mensagem`, `cliente` and `projeto`.
     * Blank contact values are left out; `cliente` is the client's data tree with the flat client
     * fields laid over it.
     */
    fun scriptGlobals(ctx: VariableContext): JsonObject = JsonObject(
        mapOf(
            "contato" to jsonOf(
                mapOf("nome" to ctx.name, "email" to ctx.email) +
                    ctx.contact.filterValues { !it.isNullOrBlank() },
            ),
            "usuario" to jsonOf(ctx.user),
            "mensagem" to jsonOf(ctx.message),
            "cliente" to JsonObject(
                (ctx.clientTree ?: emptyMap()) + jsonOf(ctx.client),
            ),
            "projeto" to jsonOf(mapOf("nome" to ctx.project)),
        )
    )

    /**
     * Null values are dropped, but blank strings are kept as empty primitives.
     */
    private fun jsonOf(map: Map<String, String?>): JsonObject =
        JsonObject(map.mapNotNull { (k, v) -> v?.let { k to JsonPrimitive(it) } }.toMap())

    /** HTML-escape and keep line breaks visible. */
    private fun asHtml(value: String): String =
        HtmlEscape.escape(value).replace("\n", "<br>")

    /**
     * Case-insensitive, and `\s*` also removes the whitespace or line breaks before the token so
     * no blank line is left. Only the bare `{assinatura}` form matches; one with filters stays and
     * is filled like any other token.
     */
    private val signatureVariable = Regex("""(?i)\s*\{assinatura\}""")
}
