package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.Membership
import br.com.pritetec.inbox.api.OutboxRequest
import br.com.pritetec.inbox.api.RegistrationApproval
import br.com.pritetec.inbox.api.ThreadFilter
import br.com.pritetec.inbox.api.UserCreate
import br.com.pritetec.inbox.api.UserPatch
import br.com.pritetec.inbox.api.approveRegistration
import br.com.pritetec.inbox.api.auditReplies
import br.com.pritetec.inbox.api.auditReply
import br.com.pritetec.inbox.api.createUser
import br.com.pritetec.inbox.api.patchUser
import br.com.pritetec.inbox.api.registrations
import br.com.pritetec.inbox.api.rejectRegistration
import br.com.pritetec.inbox.api.setUserProjects
import br.com.pritetec.inbox.api.users
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

class UserTest {
    @Test
    fun usersCreatePatchAndProjects() = withApp { rig, app ->
        val (project, account) = projectWithMailbox(app)
        val ana = app.api.createUser(UserCreate("Ana", "ana@loja.com.br", "senha-da-ana", canAddPersonalAccounts = false))
        assertEquals(listOf(rig.settings.email, "ana@loja.com.br"), app.api.users().map { it.email })
        assertEquals("Atendimento", app.api.patchUser(ana.id, UserPatch(jobTitle = "Atendimento")).jobTitle)
        val withProject = app.api.setUserProjects(ana.id, listOf(Membership(project, "atendente", "Loja")))
        assertEquals(listOf("Loja"), withProject.projects.map { it.projectName })
        val anaDevice = rig.device().apply { login("ana@loja.com.br", "senha-da-ana") }
        assertEquals(listOf(account), anaDevice.api.accounts().map { it.id })
        app.api.patchUser(ana.id, UserPatch(disabled = true))
        assertTrue(runCatching { anaDevice.api.me() }.isFailure)
    }

    @Test
    fun auditListsTheTeamRepliesOfProjectMailboxes() = withApp { rig, app ->
        val (project, account) = projectWithMailbox(app)
        app.api.postOutbox(OutboxRequest(UUID.randomUUID().toString(), account, to = listOf(Address(null, rig.settings.email)), subject = "Resposta", html = "<p>Feito.</p>", text = "Feito."))
        val page = app.api.auditReplies(project, null, null)
        val item = page.items.single()
        assertEquals("Resposta", item.subject)
        assertEquals(1, page.users.single().replies)
        assertEquals("Feito.", app.api.auditReply(item.id).text)
    }

    @Test
    fun kitRegistrationIsRaisedAndApproved() = withApp { rig, app ->
        // O kit do site do projeto pede o cadastro; o app do superadmin recebe registration.created e recarrega a fila.
        HttpClient(CIO).use { kit ->
            kit.post("${rig.url}/v1/registrations") {
                contentType(ContentType.Application.Json)
                setBody("""{"slug":"padaria","name":"Padaria","domain":"padaria.com.br","mailbox_email":"sac@padaria.com.br","kit_version":"2.1"}""")
            }
            kit.post("${rig.url}/v1/registrations") {
                contentType(ContentType.Application.Json)
                setBody("""{"slug":"feira","name":"Feira","domain":"feira.com.br","mailbox_email":"sac@feira.com.br"}""")
            }
        }
        withTimeout(5_000) { while (app.alerts.registrations.value.size < 2) delay(50) }
        val reg = app.api.registrations().first { it.slug == "padaria" }
        assertEquals("new", reg.kind)
        val approved = app.api.approveRegistration(reg.id, RegistrationApproval(password = "senha-imap"))
        assertEquals("active", approved.status)
        app.api.rejectRegistration(app.api.registrations().single().id, "Não conhecemos")
        assertEquals(emptyList(), app.api.registrations())
        assertTrue(app.api.threads(ThreadFilter(accountId = approved.accountId)).items.isEmpty())
        assertTrue(app.api.accounts().any { it.id == approved.accountId && it.projectId == approved.projectId })
    }
}
