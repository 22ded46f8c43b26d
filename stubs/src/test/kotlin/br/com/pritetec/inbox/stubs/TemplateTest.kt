package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.TemplateInput
import br.com.pritetec.inbox.data.SignatureModelRepository
import br.com.pritetec.inbox.data.TemplateRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

class TemplateTest {
    @Test
    fun templatesCrudAndUse() = withApp { _, app ->
        val (project, _) = projectWithMailbox(app)
        val repo = TemplateRepository(app)
        val t = repo.save(null, project, TemplateInput("Boas-vindas", null, "<p>Olá, {{nome}}!</p>"))
        assertEquals(listOf("nome"), t.variables)
        assertEquals("Olá, {{nome}}!", t.bodyMd)
        assertEquals("Bem-vindo", repo.save(t.id, null, TemplateInput("Bem-vindo", null, "<p>Oi</p>")).title)
        app.api.templateUsed(t.id)
        assertEquals(1, app.api.templates().single().usageCount)
        repo.delete(t.id)
        assertEquals(emptyList(), app.inbox.templates.value)
    }

    @Test
    fun signatureModelsCrudAndApply() = withApp { _, app ->
        val repo = SignatureModelRepository(app)
        val m = repo.save(null, " Padrão ", "<p>{{nome}}</p>")
        assertEquals("Padrão", m.name)
        assertEquals("<p>Equipe</p>", repo.save(m.id, "Padrão", "<p>Equipe</p>").body)
        repo.load()
        assertEquals(listOf(m.id), repo.models.value.map { it.id })
        val accounts = app.api.accounts().map { it.id }
        withTimeout(5_000) { while (app.accounts.value.size < accounts.size) delay(20) }
        assertTrue(repo.apply("<p>Equipe</p>", accounts).failed.isEmpty())
        assertTrue(app.api.accounts().all { it.signatureHtml != null })
        repo.delete(m.id)
        repo.load()
        assertEquals(emptyList(), repo.models.value)
    }
}
