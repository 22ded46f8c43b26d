/*
 * Checks TemplateBody.forInsert, which turns a template's html into what is inserted in the
 * compose box, filled from the VariableContext below. It also checks TemplateParts.parse and
 * TemplateBody.codeError for the embedded code. The expected outputs show three behaviours.
 * Variables pass through their filters and are html-escaped. Each spintax group keeps one option.
 * {% %} blocks and {= } expressions run as script sharing one scope, with a time limit and no
 * access to Java.
 */
package br.com.pritetec.inbox.editor

import br.com.pritetec.inbox.api.Template
import br.com.pritetec.inbox.editor.script.TemplatePart
import br.com.pritetec.inbox.editor.script.TemplateParts
import br.com.pritetec.inbox.editor.script.TemplateScriptError
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A canned reply inserted into the compose box: variables, spintax and control code. */
class TemplateBodyTest {
    /**
     * The mixed-case name and a company holding & and <> make filters and escaping visible in the
     * output.
     */
    private val ctx = VariableContext(
        name = "MARIA da silva",
        contact = mapOf("empresa" to "A & B <ltda>"),
        clientTree = Json.parseToJsonElement("""{"plano":{"nome":"ouro"}}""").jsonObject,
        signature = "Ana",
    )

    private fun insert(html: String, withoutSignature: Boolean = false) =
        TemplateBody.forInsert(Template(id = 1, title = "t", bodyHtml = html), ctx, withoutSignature)

    @Test
    fun variablesAreFilledThroughTheirFiltersEscapedAndUnknownOnesStay() {
        val out = insert("<p>Olá {nome:first}, {contato.empresa} · {cliente.plano.nome:upper} · " +
            "{contato.cpf:padrao=sem cpf} · {desconhecido}</p>\n{assinatura}")
        // first gives Maria and upper gives OURO. padrao supplies a default for the missing cpf,
        // and the unknown variable is left as written.
        assertEquals("<p>Olá Maria, A &amp; B &lt;ltda&gt; · OURO · sem cpf · {desconhecido}</p>\nAna", out)
        assertEquals("<p>Maria da Silva</p>", insert("<p>{nome:title}</p>"))
        // withoutSignature drops the signature placeholder together with the line break and spaces
        // before it.
        assertEquals("<p>x</p>", insert("<p>x</p>\n  {assinatura}", withoutSignature = true))
    }

    @Test
    fun spintaxPicksOneOptionPerGroupAndLeavesTokensAndTagsAlone() {
        // Forty runs make seeing all three options very likely, and the set must hold nothing
        // else.
        val seen = (1..40).map { insert("<p>{Oi|Olá|Bom dia} {nome:first}</p>") }.toSet()
        assertEquals(setOf("<p>Oi Maria</p>", "<p>Olá Maria</p>", "<p>Bom dia Maria</p>"), seen)
        // A group whose option holds a tag is not spintax and stays as written.
        assertEquals("<p>{a|<b>b</b>}</p>", insert("<p>{a|<b>b</b>}</p>"))
    }

    @Test
    fun codeRunsInOneScopeAndItsOutputIsEscapedOrSanitized() {
        // Code typed into the rich editor is html text: its "<" arrives as "&lt;".
        val out = insert(
            "<p>{% var n = primeiroNome(contato.nome); escreva('&lt;' + n + '&gt;');<br>" +
                "escrevaHtml('&lt;i&gt;ok&lt;/i&gt;&lt;script&gt;alert(1)&lt;/script&gt;" +
                "&lt;img src=\"x.png\" onerror=\"alert(2)\"&gt;') %}" +
                " tem {= n.length } letras, {nome:first}</p>",
        )
        assertContains(out, "&lt;Maria&gt;<i>ok</i>")
        // n, set in the first block, is still visible to the later expression: Maria has 5
        // letters.
        assertContains(out, " tem 5 letras, Maria</p>")
        assertFalse(out.contains("script") || out.contains("onerror"), out)
    }

    @Test
    fun codeCannotReachJavaNorChangeItsData() {
        for (code in listOf("{= java.lang.System.getProperty('user.home') }", "{= Packages.java.io.File }")) {
            val e = assertFailsWith<TemplateScriptError> { insert(code) }
            // Errors name the code part and the line, both 1 here.
            assertContains(e.message.orEmpty(), "Trecho 1, linha 1")
        }
        // Assigning to contato.nome inside code does not change what later code reads from the
        // context.
        assertEquals("MARIA da silva", insert("{% contato.nome = 'outra' %}{= contato.nome }"))
    }

    @Test
    fun runawayCodeStopsAtTheTimeLimit() {
        val started = System.nanoTime()
        val e = assertFailsWith<TemplateScriptError> { insert("{% while (true) {} %}") }
        // The endless loop is cut off at one second, and the 10 s bound only checks that the call
        // returned.
        assertContains(e.message.orEmpty(), "passou de 1.0 s")
        assertTrue(System.nanoTime() - started < 10_000_000_000L)
    }

    @Test
    fun anExpressionEndsAtItsOwnBrace() {
        assertEquals(
            listOf(TemplatePart.Text("a "), TemplatePart.Expr("'}' + ({x: '{'}).x + (1 < 2)", 1), TemplatePart.Text(" b")),
            TemplateParts.parse("a {= '}' + ({x: '{'}).x + (1 &lt; 2) } b"),
        )
        // A brace inside a string or an object literal does not end the expression, and &lt; is
        // read as < before running.
        assertEquals("}{true", insert("{= '}' + ({x: '{'}).x + (1 &lt; 2) }"))
        assertContains(assertFailsWith<TemplateScriptError> { insert("<p>{= 1 + </p>") }.message.orEmpty(), "não foi fechada")
        assertContains(TemplateBody.codeError("{% var = ; %}").orEmpty(), "Trecho 1")
    }
}
