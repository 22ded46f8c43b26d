package br.com.pritetec.inbox.ui

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.Text

/**
 * Busca no documento da mensagem aberta. A busca envolve cada ocorrência num <span> dentro do
 * próprio documento, rola até a atual e a realça, expandindo <details> recolhidos para a
 * ocorrência ficar à mostra.
 *
 * Os offsets dos elementos são lidos por reflexão. Qualquer falha de reflexão degrada para
 * "no-op"; a busca nunca derruba a aplicação.
 */
class DocumentFinder(
    /** Documento da mensagem atual; null quando não há documento. */
    private val document: () -> Document?,
    /** Rola o documento até `top` (px do documento). */
    private val scrollTo: (Int) -> Unit,
    /** Altura visível, para posicionar a ocorrência na tela. */
    private val viewportHeight: () -> Double,
) {
    private var query = ""
    private var doc: Document? = null
    private val marks = mutableListOf<Element>()
    private var index = -1

    /** Localiza [q] (vazio limpa); [forward] alterna entre as ocorrências. */
    fun find(q: String, forward: Boolean): FindResult {
        val d = document() ?: return FindResult(0, 0)
        val text = q.trim()
        if (text.isEmpty()) {
            clear()
            return FindResult(0, 0)
        }
        // Comparing without case matches the lowercase search in mark. Only the same document and
        // the same term steps between existing marks.
        if (d !== doc || !text.equals(query, ignoreCase = true)) {
            // Mensagem/termo novos: envolve tudo de novo e começa na primeira ocorrência.
            clear()
            doc = d
            query = text
            mark(d, text.lowercase())
            index = if (marks.isEmpty()) -1 else 0
        } else if (marks.isNotEmpty()) {
            // Wraps around in both directions. Adding marks.size keeps the sum non-negative before
            // the modulo: with 3 marks, going backward from 0 gives (0 - 1 + 3) % 3 = 2.
            index = (index + (if (forward) 1 else -1) + marks.size) % marks.size
        }
        paint()
        marks.getOrNull(index)?.let(::reveal)
        // Positions are 1-based. Having no occurrence yields (0, 0).
        return FindResult(index + 1, marks.size)
    }

    /** Desfaz os destaques (normaliza os nós de volta ao texto original). */
    fun clear() {
        // If the document was swapped, the spans belong to the old tree, so only the state is
        // reset and no DOM is touched.
        if (doc == null || doc !== document()) {
            marks.clear()
            index = -1
            query = ""
            doc = null
            return
        }
        for (span in marks) {
            val parent = span.parentNode ?: continue
            // The span's children are moved out before it is removed. normalize then merges the
            // split text nodes back together.
            while (span.firstChild != null) parent.insertBefore(span.firstChild!!, span)
            parent.removeChild(span)
            parent.normalize()
        }
        marks.clear()
        index = -1
        query = ""
        doc = null
    }

    private fun mark(d: Document, q: String) {
        val body = d.getElementsByTagName("body").item(0) ?: return
        val texts = mutableListOf<Text>()
        // All text nodes are gathered before wrapping, because splitting and replacing nodes
        // changes the sibling chain that collect walks.
        collect(body, texts)
        for (t in texts) wrap(d, t, q)
    }

    private fun collect(node: Node, out: MutableList<Text>) {
        var child = node.firstChild
        while (child != null) {
            when (child.nodeType) {
                Node.TEXT_NODE -> (child as? Text)?.let(out::add)
                Node.ELEMENT_NODE ->
                    if (child.nodeName.uppercase() !in SKIP) collect(child, out)
            }
            child = child.nextSibling
        }
    }

    /** Envolve as ocorrências de [q] (em minúsculas) em [start] em spans; reentra no resto do texto. */
    private fun wrap(d: Document, start: Text, q: String) {
        var cur: Text = start
        while (true) {
            val idx = cur.data.lowercase().indexOf(q)
            if (idx < 0) return
            // cur keeps the text before the match and match holds exactly q.length characters.
            // Searching continues in rest, so several occurrences in one node each get a span.
            val match = cur.splitText(idx)
            val rest = match.splitText(q.length)
            val span = d.createElement("span")
            span.setAttribute("class", "wes-find")
            match.parentNode.replaceChild(span, match)
            span.appendChild(match)
            marks.add(span)
            cur = rest
        }
    }

    private fun paint() {
        marks.forEachIndexed { i, s ->
            s.setAttribute(
                "style",
                if (i == index) CURRENT else OTHER,
            )
        }
    }

    /** Expande os <details> recolhidos acima da ocorrência e rola até ela. */
    private fun reveal(span: Element) {
        var p: Node? = span.parentNode
        while (p != null) {
            if (p is Element && p.nodeName.equals("details", ignoreCase = true) &&
                !p.hasAttribute("open")
            ) {
                p.setAttribute("open", "")
            }
            p = p.parentNode
        }
        val top = offsetTop(span) ?: return
        // Places the occurrence one third down the viewport, never above 0. For example, top 500
        // with height 900 scrolls to 200.
        scrollTo((top - viewportHeight() / 3).toInt().coerceAtLeast(0))
    }

    /** Soma os offsets do elemento e dos pais -> posição no documento. */
    private fun offsetTop(e: Element): Double? {
        var total = 0.0
        var cur: Any? = e
        var guard = 0
        while (cur != null && guard++ < MAX_DEPTH) {
            val node: Any = cur
            // If any offset in the chain cannot be read, there is no position, so reveal skips
            // scrolling.
            total += number(node, "getOffsetTop") ?: return null
            cur = runCatching { node.javaClass.getMethod("getOffsetParent").invoke(node) }
                .getOrNull()
        }
        return total
    }

    private fun number(target: Any, method: String): Double? = runCatching {
        (target.javaClass.getMethod(method).invoke(target) as? Number)?.toDouble()
    }.getOrNull()

    private companion object {
        const val MAX_DEPTH = 64
        const val OTHER = "background:#ffe066;color:#111;border-radius:2px"
        const val CURRENT =
            "background:#ff9632;color:#111;border-radius:2px;box-shadow:0 0 0 2px #ff9632"

        // Conteúdo não pesquisável.
        val SKIP = setOf("SCRIPT", "STYLE", "HEAD", "TITLE")
    }
}
