package br.com.pritetec.inbox.ui.reader

import br.com.pritetec.inbox.api.ThreadEvent
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Rótulos legíveis dos eventos da conversa, de origens e de status.
 * Se um tipo não estiver na tabela, mostra o tipo cru em vez de esconder o
 * evento.
 */
object ThreadLabels {

    /**
     * Unknown origins are returned unchanged.
     */
    fun source(source: String): String = when (source) {
        "manual" -> "manual"
        "rule" -> "regra"
        "ai" -> "IA"
        "form" -> "formulário"
        else -> source
    }

    /**
     * Unknown statuses are shown as received.
     */
    fun status(status: String): String = when (status) {
        "open" -> "Aberta"
        "answered" -> "Respondida"
        "archived" -> "Arquivada"
        else -> status
    }

    fun event(e: ThreadEvent): String {
        // Returns null when data is null, the key is absent, the value is an object or array, or
        // it is JSON null.
        fun v(key: String) = (e.data?.get(key) as? JsonPrimitive)?.contentOrNull
        // A missing value yields an empty string, so the fragment is dropped: a category event
        // with only name "Vendas" reads "Mudou a categoria para Vendas".
        fun part(key: String, format: (String) -> String) = v(key)?.let(format) ?: ""

        return when (e.type) {
            "opened" -> "Abriu a conversa"
            "status" -> "Status: ${v("status")?.let(::status) ?: "alterado"}"
            "category" -> "Mudou a categoria${part("name") { " para $it" }}" +
                part("source") { " (${source(it)})" }
            "assigned" -> "Atribuiu${part("user_name") { " a $it" }}"
            "replied" -> "Respondeu${part("route") { " (via $it)" }}"
            "ai_draft" -> "Gerou rascunho com IA"
            "rule" -> "Filtro “${v("name") ?: "sem nome"}” aplicado"
            "connector" -> "Projeto: ${v("action") ?: "sincronização"}" +
                part("status") { " ($it)" }
            "archived" -> "Arquivou"
            else -> e.type // tipo ainda sem descrição amigável: mostra cru
        }
    }
}
