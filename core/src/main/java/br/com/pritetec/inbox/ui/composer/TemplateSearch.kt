package br.com.pritetec.inbox.ui.composer

import br.com.pritetec.inbox.api.Template
import br.com.pritetec.inbox.editor.TemplateBody

/**
 * Busca/sugestão sobre a lista de modelos recebida.
 * Filtra pelo escopo e pelo texto (título e texto simples do corpo) e põe primeiro os modelos da
 * categoria informada e, empatando, os mais usados.
 */
object TemplateSearch {
    fun filter(
        all: List<Template>,
        projectId: Long?,
        categoryId: Long?,
        query: String,
    ): List<Template> {
        // A query that is blank after trimming keeps every template in scope.
        val q = query.trim().lowercase()
        // Descending on the Boolean puts category matches first. With a null categoryId only
        // usageCount orders. sortedWith is stable, so ties keep the input order.
        return all
            .filter { it.appliesTo(projectId) }
            .filter { template ->
                q.isEmpty() ||
                    template.title.lowercase().contains(q) ||
                    TemplateBody.plainText(template).lowercase().contains(q)
            }
            .sortedWith(
                compareByDescending<Template> { categoryId != null && it.categoryId == categoryId }
                    .thenByDescending { it.usageCount },
            )
    }
}
