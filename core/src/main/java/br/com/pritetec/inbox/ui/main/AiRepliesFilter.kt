package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.data.AiResultStore
import br.com.pritetec.inbox.html.HtmlText

/** Filtro do histórico de respostas com IA. Palavras separadas por espaço, em minúsculas;
 *  todas precisam bater. Casa assunto, instrução e o texto puro do rascunho, em minúsculas. */
object AiRepliesFilter {
    fun filter(list: List<AiResultStore.Entry>, query: String): List<AiResultStore.Entry> {
        val words = query.lowercase().split(' ').filter(String::isNotBlank)
        // A blank or all-space query returns the input list itself, unfiltered.
        if (words.isEmpty()) return list
        return list.filter { e ->
            val hay = (e.subject + " " + e.instruction + " " + HtmlText.toPlainText(e.draft?.html.orEmpty())).lowercase()
            // Substring match, so "rep" hits "reply"; the joining spaces keep any word from
            // spanning two fields.
            words.all { it in hay }
        }
    }
}
