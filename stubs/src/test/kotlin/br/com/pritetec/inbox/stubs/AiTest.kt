package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.AiChoice
import br.com.pritetec.inbox.api.AiCredentialInput
import br.com.pritetec.inbox.api.AiDefaults
import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.CategoryCreateRequest
import br.com.pritetec.inbox.api.ProjectAiInput
import br.com.pritetec.inbox.api.ThreadFilter
import br.com.pritetec.inbox.api.aiAdjust
import br.com.pritetec.inbox.api.aiCatalog
import br.com.pritetec.inbox.api.aiCategory
import br.com.pritetec.inbox.api.aiCredentialModels
import br.com.pritetec.inbox.api.aiCredentials
import br.com.pritetec.inbox.api.aiDefaults
import br.com.pritetec.inbox.api.aiDraft
import br.com.pritetec.inbox.api.aiStatus
import br.com.pritetec.inbox.api.aiUsage
import br.com.pritetec.inbox.api.deleteAiCredential
import br.com.pritetec.inbox.api.projectAi
import br.com.pritetec.inbox.api.refreshKnowledge
import br.com.pritetec.inbox.api.saveAiCredential
import br.com.pritetec.inbox.api.saveAiDefaults
import br.com.pritetec.inbox.api.saveProjectAi
import br.com.pritetec.inbox.api.testAiCredential
import br.com.pritetec.inbox.data.AdminRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AiTest {
    private suspend fun key(app: br.com.pritetec.inbox.app.AppController, secret: String) =
        app.api.saveAiCredential(null, AiCredentialInput(label = "Chave", apiKey = secret, scope = "all", projectIds = emptyList()))

    @Test
    fun credentialsCatalogAndDefaults() = withApp { _, app ->
        assertFalse(app.api.aiStatus(null, null).available)
        val bad = key(app, "curta")
        assertFalse(app.api.testAiCredential(bad.id).ok)
        app.api.deleteAiCredential(bad.id)
        val good = key(app, "sk-teste-0123456789abcdef")
        assertTrue(app.api.testAiCredential(good.id).ok)
        assertEquals("cdef", app.api.aiCredentials().single().keyHint)
        val catalog = app.api.aiCatalog()
        assertEquals(catalog.models.map { it.choice }, app.api.aiCredentialModels(good.id).models.map { it.choice })
        val smart = catalog.models.first { it.tier == "smart" }.choice
        app.api.saveAiDefaults(AiDefaults(mapOf("draft" to AiChoice(smart, "high"))))
        assertEquals("high", app.api.aiDefaults().models.getValue("draft").effort)
        val status = app.api.aiStatus(null, null)
        assertTrue(status.available)
        assertEquals("default", status.purposes.getValue("draft")!!.source)
    }

    @Test
    fun projectAiAndKnowledge() = withApp { _, app ->
        val (project, account) = projectWithMailbox(app)
        val input = ProjectAiInput(emptyMap(), "cordial", "# Entregas\nPrazo de 3 dias.\n# Trocas\nAté 7 dias.")
        assertEquals("cordial", app.api.saveProjectAi(project, input).tone)
        val refreshed = app.api.refreshKnowledge(project)
        assertEquals(2, refreshed.knowledge!!.sections)
        assertEquals(refreshed.knowledge, app.api.projectAi(project).knowledge)
        assertEquals(project, app.api.aiStatus(null, account).projectId)
    }

    @Test
    fun draftCategoryAndAdjustAreComputedFromTheInput() = withApp { rig, app ->
        val admin = AdminRepository(app)
        val (project, account) = projectWithMailbox(app)
        val personal = app.api.accounts().first { it.email == rig.settings.email }
        rig.mailFromOutside(app, personal.id, "contato@loja.com.br", "Boleto vencido", "Meu boleto venceu ontem, podem mandar outro?")
        val thread = app.api.threads(ThreadFilter(accountId = account)).items.single().id
        assertEquals(422, runCatching { app.api.aiDraft(thread, false, "") }.exceptionOrNull().let { (it as ApiException).status })
        key(app, "sk-teste-0123456789abcdef")
        val draft = app.api.aiDraft(thread, false, "ofereça a segunda via")
        assertTrue("Olá, Administrador!" in draft.html && "Meu boleto venceu ontem" in draft.html && "ofereça a segunda via" in draft.html)
        assertNull(app.api.aiCategory(thread, "").categoryId)
        val finance = admin.createCategory(CategoryCreateRequest(project, "Financeiro", "financeiro", keywords = listOf("boleto")))
        admin.createCategory(CategoryCreateRequest(project, "Entregas", "entregas", keywords = listOf("entrega", "frete")))
        assertEquals(finance.id, app.api.aiCategory(thread, "").categoryId)
        assertEquals("<p>Oi tudo bem. Segue o arquivo.</p>", app.api.aiAdjust(thread, null, "oi   tudo bem. segue o arquivo").html)
        val usage = app.api.aiUsage(1)
        assertEquals(4L, usage.calls)
        assertTrue(usage.totalUsd > 0)
    }
}
