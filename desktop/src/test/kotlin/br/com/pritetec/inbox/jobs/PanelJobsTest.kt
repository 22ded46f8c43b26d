/*
 * Covers the right panel's tabs for a thread opened in a project mailbox: contact, project user,
 * templates and AI suggestions. projectThread makes a project with a mailbox; arrives sends a mail
 * into it from the user's own account, takes that mailbox's last stub thread and opens it with
 * openAndRead. The contact and user tabs go through ContactDetailsLoad: after each run the tests
 * poll load.details until it reflects the call. Templates and AI results are inserted into a reply
 * composer opened on the same thread.
 */
package br.com.pritetec.inbox.jobs

import br.com.pritetec.inbox.api.AiCredentialInput
import br.com.pritetec.inbox.api.AiDraftTarget
import br.com.pritetec.inbox.api.CategoryCreateRequest
import br.com.pritetec.inbox.api.TemplateInput
import br.com.pritetec.inbox.api.ThreadPatch
import br.com.pritetec.inbox.api.aiCategory
import br.com.pritetec.inbox.api.aiDraft
import br.com.pritetec.inbox.api.aiStatus
import br.com.pritetec.inbox.api.createCategory
import br.com.pritetec.inbox.api.createProjectContact
import br.com.pritetec.inbox.api.createTemplate
import br.com.pritetec.inbox.api.linkProjectUser
import br.com.pritetec.inbox.api.previewProjectUser
import br.com.pritetec.inbox.api.saveAiCredential
import br.com.pritetec.inbox.api.searchProjectUsers
import br.com.pritetec.inbox.data.AiResultStore
import br.com.pritetec.inbox.stubs.mailFromOutside
import br.com.pritetec.inbox.stubs.projectWithMailbox
import br.com.pritetec.inbox.ui.composer.ComposeMode
import br.com.pritetec.inbox.ui.composer.TemplateSearch
import br.com.pritetec.inbox.ui.main.ContactDetailsLoad
import br.com.pritetec.inbox.ui.main.MainViewModel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonPrimitive

/** Jobs 55–58: the right panel's tabs for the open thread. */
class PanelJobsTest {
    /**
     * The project mailbox's address, the recipient of every mail that arrives sends.
     */
    private val box = "contato@loja.com.br"

    /** Um projeto com uma caixa, e um e-mail que chega de fora a ela e é aberto no leitor; devolve (conversa, caixa). */
    private suspend fun JobRig.projectThread(main: MainViewModel): Pair<Long, Long> {
        // arrives looks up the user's own account by email, so both accounts must be loaded first.
        until { app.accounts.value.size == 2 }
        val (_, mailbox) = projectWithMailbox(app)
        return arrives(main, mailbox, "Meu pedido não chegou") to mailbox
    }

    private suspend fun JobRig.arrives(main: MainViewModel, mailbox: Long, subject: String): Long {
        val me = app.accounts.value.first { it.email == stub.settings.email }
        stub.mailFromOutside(app, me.id, box, subject, "Fiz o pedido 123 e a entrega ainda não chegou. Qual o prazo?")
        // Takes the last thread of that mailbox account in the stub's map as the one just
        // delivered.
        val tid = stub.state.tx { threads.values.last { it.accountId == mailbox }.id }
        openAndRead(main, tid)
        return tid
    }

    @Test
    fun theContactIsCreatedInTheProjectAndALaterMailFromItIsConfirmed() = job {
        val main = signIn()
        val (tid, mailbox) = projectThread(main)
        // Loaded once for the thread: no contact exists yet, but creating one is offered.
        val load = ContactDetailsLoad(app.contactDetails.get(tid))
        assertNull(load.details!!.contact)
        assertTrue(load.details!!.contactCreate)
        load.run(scope, main, tid) { it.createProjectContact(tid) }
        until { load.details?.contact != null }
        val ticket = load.details!!.contact!!.ticketCode
        // The reader's thread shows the same ticket code as the panel.
        until { main.reader.value.detail?.thread?.contact?.ticketCode == ticket }

        // A pessoa, agora contato do projeto, escreve de novo: a conversa nova fica ligada a ela, a confirmar.
        val second = arrives(main, mailbox, "Outra dúvida")
        // The second thread is linked to the new contact but pending until the user confirms it.
        assertEquals(true, main.reader.value.detail?.thread?.contact?.pending)
        main.confirmContact(true)
        until { main.reader.value.detail?.thread?.contact?.pending == false }
        // Confirmation is stored on the stub's thread too.
        assertEquals(false, stub.state.tx { threads.getValue(second).contact?.pending })
    }

    @Test
    fun theUserTabSearchesPreviewsAndLinksAProjectUser() = job {
        val main = signIn()
        val (tid, _) = projectThread(main)
        val load = ContactDetailsLoad(app.contactDetails.get(tid))
        // Before any search the panel already marks a probable user.
        assertTrue(load.details!!.probableUser)
        // A query that matches no one returns an empty list.
        assertTrue(app.api.searchProjectUsers(tid, "ninguém-assim").isEmpty())

        // "admin" matches exactly one project user, whose preview carries the signed-in user's
        // email.
        val found = app.api.searchProjectUsers(tid, "admin").single()
        val shown = app.api.previewProjectUser(tid, found.id)
        assertEquals(stub.settings.email, shown.data?.get("email")?.jsonPrimitive?.content)
        // A manual link sets manualUser and stores the user's id on the stub's thread.
        load.run(scope, main, tid) { it.linkProjectUser(tid, shown.id) }
        until { load.details?.manualUser == true }
        assertEquals(shown.id, stub.state.tx { threads.getValue(tid).linkedUser })

        // Linking null removes the user again.
        load.run(scope, main, tid) { it.linkProjectUser(tid, null) }
        until { load.details?.user == null }
    }

    @Test
    fun aTemplatePickedInTheTemplatesTabGoesIntoTheReply() = job {
        val main = signIn()
        val (tid, _) = projectThread(main)
        val project = main.reader.value.detail!!.thread.projectId
        app.api.createTemplate(project, TemplateInput("Prazo de entrega", null, "<p>O prazo de entrega é de 3 dias úteis.</p>"))
        until { app.inbox.templates.value.isNotEmpty() }
        // Filtering by project and query: "troca" matches nothing, while "prazo" matches the one
        // template.
        assertTrue(TemplateSearch.filter(app.inbox.templates.value, project, null, "troca").isEmpty())

        val t = TemplateSearch.filter(app.inbox.templates.value, project, null, "prazo").single()
        // !! fails if no reply composer opens for the thread in the reader.
        val reply = main.reply(ComposeMode.Reply)!!
        reply.insertTemplate(t)
        assertNull(reply.state.value.errorMessage)
        assertEquals(tid, reply.state.value.threadId)
        assertTrue(reply.document.edited)
        // Inserting a template counts one use on the stub.
        until { stub.state.tx { templates.getValue(t.id).usageCount } == 1 }
    }

    @Test
    fun theAiTabSuggestsAReplyAndACategoryThatTheUserApplies() = job {
        val main = signIn()
        val (tid, _) = projectThread(main)
        val project = main.reader.value.detail!!.thread.projectId!!
        // No AI credential exists yet, so the tab is unavailable.
        assertFalse(app.api.aiStatus(tid, null).available)

        // A credential with scope "all" and no project ids makes AI available for this thread.
        app.api.saveAiCredential(null, AiCredentialInput(label = "Chave", apiKey = "sk-teste-0123456789abcdef", scope = "all", projectIds = emptyList()))
        // The keywords are words found in the mail's body, and the suggestion asserted below is
        // this category.
        val entregas = app.api.createCategory(CategoryCreateRequest(project, "Entregas", "entregas", keywords = listOf("entrega", "pedido")))
        assertTrue(app.api.aiStatus(tid, null).available)
        val source = AiResultStore.Source(tid, "Meu pedido não chegou", project)
        // Each result is stored under the same source; exactly this draft is then listed for the
        // thread.
        val suggested = app.aiResults.saveDraft(source, "", false, app.api.aiDraft(tid, false, "", AiDraftTarget()))
        app.aiResults.saveCategory(source, "", app.api.aiCategory(tid, ""))
        assertEquals(listOf(suggested.id), app.aiResults.drafts(tid).map { it.id })
        assertEquals(entregas.id, app.aiResults.category(tid)?.category?.categoryId)

        // Applies the suggested category with source "ai", as the tab's confirm button would.
        main.patchThread(tid, ThreadPatch(categoryId = entregas.id, categorySource = "ai"), "Categoria confirmada")
        until { main.reader.value.detail?.thread?.categoryId == entregas.id }
        val reply = main.reply(ComposeMode.Reply)!!
        // The suggested draft's HTML goes into the reply, which then counts as edited.
        reply.insertAiText(suggested.draft!!.html)
        assertTrue(reply.document.edited)
        assertEquals(tid, reply.state.value.threadId)
    }
}
