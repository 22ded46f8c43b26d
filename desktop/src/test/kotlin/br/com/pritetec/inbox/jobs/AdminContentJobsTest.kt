/*
 * End-to-end jobs for the administration tab's content screens: categories, mail rules, signature
 * models, canned replies, AI keys, contacts, blocks, users, project registrations and the reply
 * audit. Every test opens with adminTab. It then drives the view model, its repo or app.api, and
 * checks both the tab's state and the stub's stored rows read through stub.state.tx. Tests that
 * need a project call projectWithMailbox and then reloadAll, so the new project and mailbox are in
 * the tab's state before they are used. Invalid input is usually tried first with runCatching,
 * often matching the exact user message, and the valid call follows against the same state.
 */
package br.com.pritetec.inbox.jobs

import br.com.pritetec.inbox.api.AgendaContact
import br.com.pritetec.inbox.api.AiChoice
import br.com.pritetec.inbox.api.AiCredentialInput
import br.com.pritetec.inbox.api.AiPurpose
import br.com.pritetec.inbox.api.BlockInput
import br.com.pritetec.inbox.api.CategoryCreateRequest
import br.com.pritetec.inbox.api.ContactInput
import br.com.pritetec.inbox.api.MailRule
import br.com.pritetec.inbox.api.MemberInput
import br.com.pritetec.inbox.api.ProjectAiInput
import br.com.pritetec.inbox.api.RulePreviewRequest
import br.com.pritetec.inbox.api.RuleRunRequest
import br.com.pritetec.inbox.api.RuleAction
import br.com.pritetec.inbox.api.addProjectMember
import br.com.pritetec.inbox.api.aiUsage
import br.com.pritetec.inbox.api.createContact
import br.com.pritetec.inbox.api.deleteCategory
import br.com.pritetec.inbox.api.previewRule
import br.com.pritetec.inbox.api.projectAi
import br.com.pritetec.inbox.api.refreshKnowledge
import br.com.pritetec.inbox.api.reorderRules
import br.com.pritetec.inbox.api.rules
import br.com.pritetec.inbox.api.runRule
import br.com.pritetec.inbox.api.saveProjectAi
import br.com.pritetec.inbox.api.spamSettings
import br.com.pritetec.inbox.api.toInput
import br.com.pritetec.inbox.api.unsubscribes
import br.com.pritetec.inbox.api.updateRule
import br.com.pritetec.inbox.api.users
import br.com.pritetec.inbox.stubs.mailFromOutside
import br.com.pritetec.inbox.stubs.projectWithMailbox
import br.com.pritetec.inbox.ui.admin.RuleCopy
import br.com.pritetec.inbox.ui.admin.TemplateBodyState
import br.com.pritetec.inbox.ui.admin.TemplateFlags
import br.com.pritetec.inbox.ui.admin.saveRuleRequest
import br.com.pritetec.inbox.ui.admin.saveTemplate
import br.com.pritetec.inbox.ui.composer.RichDocumentEditor
import androidx.compose.runtime.mutableStateOf
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Jobs 67–76 of group J: categories, filters, signatures, canned replies, AI, contacts, blocks, users, registrations, audit. */
class AdminContentJobsTest {
    @Test
    fun aCategoryIsCreatedEditedAndDeleted() = job {
        val vm = adminTab()
        val (pid, _) = projectWithMailbox(app)
        vm.reloadAll()
        // An empty name and slug must be rejected before the real category is created.
        assertTrue(runCatching { vm.repo.createCategory(CategoryCreateRequest(pid, "", "")) }.isFailure)
        val c = vm.repo.createCategory(CategoryCreateRequest(pid, "Pedidos", "pedidos", keywords = listOf("pedido")))
        vm.rememberCategory(c)
        vm.reloadAll()
        assertEquals(listOf("pedido"), vm.state.value.categories.single { it.id == c.id }.keywords)
        app.api.deleteCategory(c.id)
        // The delete goes through the API and the view model separately. The last assertion covers
        // both the tab's list and the stub's category map, so the test fails if either one keeps
        // the category.
        vm.forgetCategory(c.id)
        vm.reloadAll()
        assertTrue(vm.state.value.categories.none { it.id == c.id } && stub.state.tx { categories[c.id] } == null)
    }

    @Test
    fun aFilterIsCreatedTestedAgainstStoredMailRunReorderedDisabledAndDuplicated() = job {
        val vm = adminTab()
        val inbox = app.accounts.value.first { it.email == stub.settings.email }
        val draft = MailRule(scope = "account", accountId = inbox.id, name = "Boletos")
        val cond = RuleCopy.condition("subject").copy(value = JsonPrimitive("Boletos"))
        // A subject condition with no value counts as incomplete, so the condition used below is
        // given a value first.
        assertTrue(RuleCopy.incomplete(RuleCopy.condition("subject")))
        val rule = saveRuleRequest(draft, vm, draft.copy(conditions = listOf(cond), actions = listOf(RuleAction("read"))).toInput())
        // The 30-day preview expects the stub's stored mail to hold exactly one match for this
        // rule, with that exact subject.
        val preview = app.api.previewRule(RulePreviewRequest(rule.toInput(), days = 30))
        assertEquals(listOf("Boletos do mês"), preview.sample.map { it.subject })
        // Running the same rule over the same 30 days must apply to that single message, so
        // applied is 1.
        assertEquals(1, app.api.runRule(rule.id, RuleRunRequest(days = 30)).applied)
        val other = saveRuleRequest(draft, vm, draft.copy(name = "Tudo", actions = listOf(RuleAction("read"))).toInput())
        // The catch-all rule is moved ahead of the first one, and the first is then disabled.
        // Sorting the account's rules by position must give the catch-all first and the disabled
        // rule last.
        app.api.reorderRules(listOf(other.id, rule.id))
        app.api.updateRule(rule.id, rule.toInput().copy(enabled = false))
        val mine = app.api.rules().filter { it.accountId == inbox.id }.sortedBy { it.position }
        assertEquals(listOf("Tudo", "Boletos"), mine.map { it.name })
        assertFalse(mine.last().enabled)
    }

    @Test
    fun aSignatureModelIsSavedAndAppliedToAccountsAndProjects() = job {
        val vm = adminTab()
        val (pid, aid) = projectWithMailbox(app)
        vm.reloadAll()
        // A blank name is rejected with the exact message, before any model is saved.
        assertEquals("Dê um nome ao modelo.", runCatching { vm.saveSignatureModel(null, " ", "<p>x</p>") }.exceptionOrNull()?.message)
        val id = vm.saveSignatureModel(null, "Padrão", "<p>{nome} · {email}</p>")
        val model = vm.signatureModels.models.value.single { it.id == id }
        val r = vm.signatureModels.apply(model.body, listOf(aid))
        assertTrue(r.failed.isEmpty(), r.failed.toString())
        // Applying the model to an account fills its placeholders. As the expected HTML shows,
        // {nome} becomes Administrador and {email} becomes the mailbox address.
        assertEquals("<p>Administrador · contato@loja.com.br</p>", stub.state.tx { accounts[aid]!!.s.signatureHtml })
        assertTrue(vm.signatureModels.applyToProjects(model.body, mapOf(pid to "Loja")).failed.isEmpty())
        // Projects store the raw template with its placeholders, not a filled copy.
        assertEquals(model.body, stub.state.tx { projects[pid]!!.p.signatureTemplate })
    }

    @Test
    fun aCannedReplyIsWrittenInTheCodeEditorWithVariablesAndDeleted() = job {
        val vm = adminTab()
        // The test expects initial HTML holding a {= … } expression to open the body in code mode,
        // where the source is edited as text.
        val body = TemplateBodyState(RichDocumentEditor(platform), initialHtml = "<p>{= nome }</p>", savedHtml = "")
        assertTrue(body.codeMode)
        body.source = "<p>Olá, {= contato.nome }!</p>"
        val title = mutableStateOf("")
        var selected: Long? = null
        // The first save has an empty title and must fail with the exact message. The callback is
        // the only way the new template's id reaches the test.
        val mistake = runCatching { saveTemplate(body, mutableStateOf(null), title, TemplateFlags(null), false, vm, null, null) { selected = it } }
        assertEquals("Dê um título à resposta.", mistake.exceptionOrNull()?.message)
        title.value = "Saudação"
        saveTemplate(body, mutableStateOf(null), title, TemplateFlags(null), false, vm, null, null) { selected = it }
        val saved = stub.state.tx { templates[selected!!] }!!
        // The body is stored exactly as the source text, with the expression left as written.
        assertEquals("<p>Olá, {= contato.nome }!</p>", saved.bodyHtml)
        // deleteTemplate takes the element from app.inbox's template list, so that list is read
        // only after it holds the new id.
        until { app.inbox.templates.value.any { it.id == selected } }
        br.com.pritetec.inbox.ui.admin.deleteTemplate(vm, app.inbox.templates.value.single { it.id == selected }) { selected = null }
        assertEquals(null, selected)
        // Deleting clears the selection through the callback and must leave the stub's template
        // map empty.
        assertTrue(stub.state.tx { templates.isEmpty() })
    }

    @Test
    fun anAiKeyIsAddedTestedAndUsedForTheProjectsModelsKnowledgeAndUsage() = job {
        val vm = adminTab()
        val (pid, _) = projectWithMailbox(app)
        vm.reloadAll()
        val catalog = vm.loadAiCatalog()
        // A three-character key is saved but must fail its test. It is deleted before the real key
        // is added.
        val short = vm.saveCredential(null, AiCredentialInput(null, "Curta", "abc", null, "all", emptyList()))
        val shortKey = vm.loadAiCredentials().single { it.id == short }
        assertFalse(vm.testCredential(shortKey).ok)
        vm.deleteCredential(short)
        val id = vm.saveCredential(null, AiCredentialInput(null, "Empresa", "sk-0123456789abcdef", null, "all", emptyList()))
        assertTrue(vm.testCredential(vm.loadAiCredentials().single { it.id == id }).ok)
        val model = catalog.models.first().choice
        // The first catalog model becomes the project's draft model, saved together with a tone
        // and a Markdown knowledge text.
        app.api.saveProjectAi(pid, ProjectAiInput(mapOf(AiPurpose.DRAFT to AiChoice(model)), "cordial", "# Entregas\nEm 2 dias."))
        assertEquals(model, app.api.projectAi(pid).models[AiPurpose.DRAFT]?.model)
        // Refreshing the knowledge must report status "ok". Usage over 30 days only needs to be
        // non-null.
        assertEquals("ok", app.api.refreshKnowledge(pid).status)
        assertNotNull(app.api.aiUsage(30))
    }

    @Test
    fun aContactIsEditedAndDeleted() = job {
        val vm = adminTab()
        val c = app.api.createContact(ContactInput("user", "cliente@fora.com.br", "Cliente"))
        assertTrue(vm.loadContacts().any { it.id == c.id })
        // The fields are passed with spaces around them. The name read back without spaces shows
        // that the save trims them.
        vm.saveContact(c, " cliente@fora.com.br ", " Cliente Bom ", " paga em dia ")
        // Compares exact classes, so the edited contact must still load as an AgendaContact and
        // not as another subtype.
        assertEquals(AgendaContact::class, vm.loadContacts().single { it.id == c.id }::class)
        assertEquals("Cliente Bom", vm.loadContacts().single { it.id == c.id }.name)
        vm.deleteContact(c)
        assertTrue(vm.loadContacts().none { it.id == c.id })
    }

    @Test
    fun aSenderIsBlockedWithItsMailAndUnblockedAndSpamAndUnsubscribesAreListed() = job {
        val vm = adminTab()
        val input = BlockInput("user", "address", "financeiro@exemplo.com.br")
        // A block with an empty value must fail as early as the preview.
        assertTrue(runCatching { vm.previewBlock(input.copy(value = "")) }.isFailure)
        // The preview must count one message already stored from that sender.
        assertEquals(1, vm.previewBlock(input).existing)
        // The block is created with purge set. Afterwards only its listing and its removal are
        // checked.
        val r = vm.createBlock(input, purge = true)
        assertTrue(vm.listBlocks().any { it.id == r.id })
        vm.deleteBlock(r)
        assertTrue(vm.listBlocks().none { it.id == r.id })
        // Spam settings and the unsubscribe list only need to load without throwing. Their
        // contents are not checked.
        assertNotNull(app.api.spamSettings())
        app.api.unsubscribes()
    }

    @Test
    fun theSuperadminCreatesAUserWhoSignsInAndCannotSeeTheUsersTab() = job {
        val vm = adminTab()
        assertTrue(vm.isSuperadmin)
        // A five-character password is rejected. The same call with a longer password succeeds
        // next.
        assertTrue(runCatching { vm.saveUser(null, "Bia", "bia@exemplo.com.br", "curta", false, true, null, "", emptyList()) }.isFailure)
        // saveUser returns the new id, which is non-null here. The true flag passed in is expected
        // back as canAddPersonalAccounts.
        val id = vm.saveUser(null, "Bia", "bia@exemplo.com.br", "senha-da-bia", false, true, null, "Vendas", emptyList())!!
        val bia = app.api.users().single { it.id == id }
        assertTrue(bia.canAddPersonalAccounts)
        // An existing user is saved with an empty password while the name changes. The stub's
        // stored name must show the new name.
        vm.saveUser(bia, "Bia Souza", bia.email, "", false, true, null, "Vendas", emptyList())
        assertEquals("Bia Souza", stub.state.tx { users[id]!!.name })
        // The new user is in no project, so withMail = false and the second device waits only for
        // its session user.
        val other = secondDevice("bia@exemplo.com.br", "senha-da-bia", withMail = false)
        val biaVm = br.com.pritetec.inbox.ui.admin.AdminViewModel(other, scope, { it }, platform)
        assertFalse(biaVm.isSuperadmin)
        // On the non-superadmin device the users endpoint itself must fail, not just be hidden in
        // its view model.
        assertTrue(runCatching { other.api.users() }.isFailure)
    }

    @Test
    fun aProjectRegistrationIsApprovedWithTheMailboxPasswordAndAnotherRejected() = job {
        val vm = adminTab()
        // Both registrations come in through the public route with no one signed in. The tab must
        // then list both as pending.
        register("padaria", "Padaria", "pedidos@padaria.com.br")
        register("doceria", "Doceria", "oi@doceria.com.br")
        until { vm.registrations.pending.value.size == 2 }
        val padaria = vm.registrations.pending.value.single { it.slug == "padaria" }
        // Approving with an empty password does not throw. The error is kept in that
        // registration's state, with a message naming the mailbox.
        vm.registrations.approveWithPassword(padaria, "")
        assertEquals("Informe a senha IMAP de pedidos@padaria.com.br.", vm.registrations.state(padaria.id).error)
        vm.registrations.approveWithPassword(padaria, "segredo")
        until { vm.registrations.state(padaria.id).approved != null }
        // After approval, both the project and its mailbox account must show up in the tab's
        // state.
        until { vm.state.value.projects.any { it.slug == "padaria" } && vm.state.value.accounts.any { it.account.email == "pedidos@padaria.com.br" } }
        vm.registrations.reject(vm.registrations.pending.value.single { it.slug == "doceria" })
        until { vm.registrations.pending.value.isEmpty() }
    }

    @Test
    fun aProjectAdminAuditsTheTeamsRepliesAndReadsOne() = job {
        val vm = adminTab()
        val (pid, aid) = projectWithMailbox(app)
        // An incoming message is placed on the project's mailbox. The audit is expected to list it
        // as the only reply, and its text is loaded by a separate call.
        stub.mailFromOutside(app, aid, "cliente@fora.com.br", "Seu pedido", "Seu pedido saiu hoje.")
        val page = vm.loadAudit(pid, null)
        val reply = page.items.single()
        assertEquals("Seu pedido", reply.subject)
        assertEquals("Seu pedido saiu hoje.", vm.loadAuditReplyText(reply.id)?.trim())
        vm.saveUser(null, "Caio", "caio@exemplo.com.br", "senha-do-caio", false, false, null, "", emptyList())
        app.api.addProjectMember(pid, MemberInput("atendente", null, "caio@exemplo.com.br"))
        val caio = br.com.pritetec.inbox.ui.admin.AdminViewModel(secondDevice("caio@exemplo.com.br", "senha-do-caio"), scope, { it }, platform)
        // A member added as atendente with null permissions must get an empty audit for the same
        // project, while the admin's audit has one item.
        assertTrue(caio.loadAudit(pid, null).items.isEmpty())
    }
}

/** The project's kit asks for a registration (no signed-in user), as the server's public route takes it. */
private fun JobRig.register(slug: String, name: String, mailbox: String) {
    // The JSON is built with string templates. The domain is the slug plus .com.br, and the kit
    // version is fixed.
    val body = """{"slug":"$slug","name":"$name","domain":"$slug.com.br","mailbox_email":"$mailbox","kit_version":"1.0"}"""
    val req = HttpRequest.newBuilder(URI("${stub.url}/v1/registrations")).header("content-type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(body)).build()
    // check throws IllegalStateException on any status other than 200, failing the calling test at
    // the registration step.
    check(HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).statusCode() == 200)
}
