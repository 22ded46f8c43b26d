/*
 * Saves or deletes templates through the API and then tells the inbox via templateChanged; if the
 * API call throws, the inbox is not notified.
 */
package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.Template
import br.com.pritetec.inbox.api.TemplateInput
import br.com.pritetec.inbox.api.createTemplate
import br.com.pritetec.inbox.api.deleteTemplate
import br.com.pritetec.inbox.api.patchTemplate
import br.com.pritetec.inbox.app.AppController

class TemplateRepository(private val app: AppController) {
    private val api: ApiClient get() = app.api

    /**
     * A null id creates a template under projectId; any other id is patched and projectId is
     * unused.
     */
    suspend fun save(id: Long?, projectId: Long?, input: TemplateInput): Template {
        val template = if (id == null) {
            api.createTemplate(projectId, input)
        } else {
            api.patchTemplate(id, input)
        }
        app.inbox.templateChanged(template)
        return template
    }

    suspend fun delete(id: Long) {
        api.deleteTemplate(id)
        app.inbox.templateChanged(removedId = id)
    }
}
