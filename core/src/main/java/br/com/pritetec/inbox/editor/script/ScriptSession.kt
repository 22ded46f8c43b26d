/*
 * Runs template code pieces in one Rhino interpreter context entered on construction. The
 * constructor sets a deadline, builds a safe scope, and evaluates the prelude, the frozen globals
 * and the clock variables. After that, expression and block evaluate pieces in that shared scope,
 * and block drains the __saida buffer that escreva and escrevaHtml fill. The deadline is set only
 * once, so all pieces of a session share one timeout budget. close must run on the thread that
 * created the session.
 */
package br.com.pritetec.inbox.editor.script

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import org.mozilla.javascript.Context
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined

/**
 * Motor de interpretação puro Java (JavaScript "moderno", ES6+) executado sem
 * compilação JIT. Máquina virtual do usuário: criada uma vez a partir das variáveis do
 * comando, a sessão roda trecho a trecho, todos leem e escrevem no mesmo escopo
 * (o que o primeiro trecho declara o segundo enxerga). Limites de uso e verificadores de tempo.
 */
class ScriptSession(
    globals: JsonObject,
    private val timeoutMs: Long = TIMEOUT_MS,
) : AutoCloseable {

    private val cx: Context = SandboxFactory.enterContext()
    private val scope: Scriptable

    init {
        try {
            // With the default 1000 ms, the deadline is nanoTime plus 1000 × 1_000_000 = 1e9 ns;
            // SandboxFactory's observer compares against it.
            cx.putThreadLocal(DEADLINE_KEY, System.nanoTime() + timeoutMs * NANOS_PER_MS)
            scope = cx.initSafeStandardObjects()
            // Each entry becomes one frozen var, e.g. {"n":1} gives var n =
            // deepFreeze(JSON.parse("1")).
            val data = globals.entries.joinToString("\n") { (name, value) ->
                // JsonPrimitive escapa o JSON como string literal para o JSON.parse
                "var $name = deepFreeze(JSON.parse(${JsonPrimitive(value.toString())}));"
            }
            // PRELUDE must come first because the data lines call deepFreeze.
            cx.evaluateString(scope, PRELUDE + "\n" + data + "\n" + CLOCK, "preparo", 1, null)
        } catch (e: Throwable) {
            // If the constructor throws, close is never called, so the context entered above is
            // exited here.
            Context.exit()
            throw e
        }
    }

    /** Valor do trecho como texto; null e undefined viram vazio. */
    fun expression(part: TemplatePart.Expr): String = guarded(part.number) {
        // The parentheses force the code to parse as a single expression; the newline keeps a
        // trailing // comment from hiding the closing parenthesis.
        val value = cx.evaluateString(scope, "(${part.code}\n)", "trecho ${part.number}", 1, null)
        when (value) {
            null, is Undefined -> ""
            else -> Context.toString(value)
        }
    }.also { checkSize(it) }

    /** O que o trecho escreveu com escreva e escrevaHtml, na ordem. */
    fun block(part: TemplatePart.Block): List<ScriptOutput> {
        val outputs = guarded(part.number) {
            // splice(0) empties __saida and returns its items, so each block returns only what it
            // wrote itself.
            cx.evaluateString(scope, part.code, "trecho ${part.number}", 1, null)
            val json = Context.toString(
                cx.evaluateString(scope, "JSON.stringify(__saida.splice(0))", "saida", 1, null),
            )
            (Json.parseToJsonElement(json) as JsonArray).map { entry ->
                val obj = entry.jsonObject
                // An entry with "h" becomes Html; otherwise its "t" becomes Text, or an empty Text
                // if "t" is missing.
                val html = (obj["h"] as? JsonPrimitive)?.contentOrNull
                if (html != null) {
                    ScriptOutput.Html(html)
                } else {
                    ScriptOutput.Text(((obj["t"] as? JsonPrimitive)?.contentOrNull).orEmpty())
                }
            }
        }
        // The limit covers the total of one block, e.g. two texts of 150_000 add up to 300_000 and
        // fail.
        checkSize(outputs.sumOf { if (it is ScriptOutput.Text) it.text.length else (it as ScriptOutput.Html).html.length })
        return outputs
    }

    override fun close() {
        Context.exit()
    }

    /**
     * ScriptTimeout from the observer and Rhino errors become TemplateScriptError, tagged with the
     * piece number. With 1000 ms, the message says 1.0 s.
     */
    private fun <T> guarded(number: Int, run: () -> T): T = try {
        run()
    } catch (timeout: ScriptTimeout) {
        throw TemplateScriptError(
            "Trecho $number: passou de ${timeoutMs.toDouble() / 1000} s (laço sem fim?).",
        )
    } catch (e: RhinoException) {
        throw TemplateScriptError("Trecho $number, linha ${e.lineNumber()}: ${e.details()}")
    }

    private fun checkSize(text: String) = checkSize(text.length)

    private fun checkSize(length: Int) {
        // Strictly greater, so exactly 200_000 characters pass.
        if (length > MAX_OUTPUT) {
            throw TemplateScriptError("O código escreveu mais de 200 mil caracteres.")
        }
    }

    companion object {
        const val TIMEOUT_MS = 1000L
        private const val MAX_OUTPUT = 200_000
        private const val NANOS_PER_MS = 1_000_000L

        private const val PRELUDE = """var __saida = [];
function deepFreeze(o) {
  if (o && typeof o === 'object') { Object.getOwnPropertyNames(o).forEach(function (k) { deepFreeze(o[k]); }); Object.freeze(o); }
  return o;
}
function escreva() { for (var i = 0; i < arguments.length; i++) __saida.push({ t: String(arguments[i]) }); }
function escrevaHtml() { for (var i = 0; i < arguments.length; i++) __saida.push({ h: String(arguments[i]) }); }
function sorteie() { return arguments[Math.floor(Math.random() * arguments.length)]; }
function primeiroNome(s) {
  var p = String(s == null ? '' : s).trim().split(/\s+/)[0] || '';
  return p.charAt(0).toUpperCase() + p.slice(1).toLowerCase();
}"""

        private const val CLOCK =
            "var agora = new Date(); var hora = agora.getHours(); var minuto = agora.getMinutes();"

        /** Compila cada trecho sem executar; devolve a primeira mensagem de erro ou null. */
        fun check(parts: List<TemplatePart>): String? {
            // Uses its own context and sets no deadline; it only compiles, so nothing runs.
            val cx = SandboxFactory.enterContext()
            try {
                for (p in parts) {
                    val source = when (p) {
                        is TemplatePart.Expr -> "(${p.code}\n)"
                        is TemplatePart.Block -> p.code
                        is TemplatePart.Text -> continue
                    }
                    // Text parts were skipped by continue above, so here p is always Expr or
                    // Block.
                    val number = if (p is TemplatePart.Expr) p.number else (p as TemplatePart.Block).number
                    try {
                        cx.compileString(source, "trecho $number", 1, null)
                    } catch (e: RhinoException) {
                        // Stops at the first piece that fails; finally still exits the context.
                        return "Trecho $number, linha ${e.lineNumber()}: ${e.details()}"
                    }
                }
                return null
            } finally {
                Context.exit()
            }
        }
    }
}
