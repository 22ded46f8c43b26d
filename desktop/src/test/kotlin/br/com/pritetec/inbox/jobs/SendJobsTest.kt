/*
 * Covers drafts, sending, the outbox and agents' pending sends, checking both the app and the stub
 * server's state. The compose helper opens a composer with To, subject and text set. failedSend
 * builds on it: it removes the team account on the server after composing, so the send fails.
 * serverDraft and equipe read the stub state inside stub.state.tx. The restart test cancels the
 * rig's scopes and builds a second AppController on the same data folder.
 */
package br.com.pritetec.inbox.jobs

import br.com.pritetec.inbox.api.DraftPut
import br.com.pritetec.inbox.api.cancelSend
import br.com.pritetec.inbox.api.pendingSends
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.platform.DesktopFileStore
import br.com.pritetec.inbox.platform.Notifier
import br.com.pritetec.inbox.platform.openDesktopDatabase
import br.com.pritetec.inbox.send.DeliveryStage
import br.com.pritetec.inbox.stubs.AgentRec
import br.com.pritetec.inbox.stubs.MemorySecrets
import br.com.pritetec.inbox.stubs.OutboxRec
import br.com.pritetec.inbox.ui.LoginViewModel
import br.com.pritetec.inbox.ui.composer.ComposerViewModel
import br.com.pritetec.inbox.ui.main.CloseChoice
import br.com.pritetec.inbox.ui.main.FailedSends
import br.com.pritetec.inbox.ui.main.MainViewModel
import br.com.pritetec.inbox.ui.main.Selection
import io.ktor.client.engine.cio.CIO
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Jobs 51–54: drafts, sending, the outbox and the agents' pending sends. */
class SendJobsTest {
    /** Nova mensagem da conta [from] (e-mail), já com Para, assunto e texto. */
    private suspend fun JobRig.compose(main: MainViewModel, from: String, subject: String): ComposerViewModel {
        // Both accounts must be loaded, or first would not find the sender address.
        until { app.accounts.value.size == 2 }
        main.newMessage(app.accounts.value.first { it.email == from })
        val c = main.composer.value!!
        c.setTo(stub.settings.email)
        c.setSubject(subject)
        c.document.load("<p>Texto de $subject.</p>")
        // load is checked through documentText, so the caller gets a composer whose body is
        // already in place.
        until { c.state.value.documentText.contains("Texto de") }
        return c
    }

    /**
     * The stub's account whose address starts with "equipe@". first throws if there is none.
     */
    private fun JobRig.equipe() = stub.state.tx { accounts.values.first { it.s.email.startsWith("equipe@") } }

    /**
     * Finds a server draft by the subject in its JSON payload, or null when none matches.
     */
    private fun JobRig.serverDraft(subject: String) =
        stub.state.tx { drafts.values.firstOrNull { it.d.payload["subject"]?.jsonPrimitive?.content == subject } }

    @Test
    fun aDraftClosedWithSaveIsOnTheServerAndReopensAfterARestart() = job {
        val main = signIn()
        val c = compose(main, stub.settings.email, "Rascunho guardado")
        main.closeTab(c)
        // closeTab doesn't close at once: it parks the composer in closingTab until answerClose.
        assertEquals(c, main.closingTab.value)
        main.answerClose(CloseChoice.Save)
        until { serverDraft("Rascunho guardado") != null }

        // O programa fecha e abre de novo sobre a mesma pasta de dados.
        scope.cancel()
        appScope.cancel()
        val scope2 = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val ui2 = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
        try {
            // The new controller reopens the same inbox.db with fresh in-memory secrets, so the
            // session must be rebuilt by signing in again.
            val app2 = AppController(openDesktopDatabase(File(dataDir, "inbox.db")), CIO.create(), MemorySecrets(),
                DesktopFileStore(dataDir.path), object : Notifier { override fun notify(title: String, body: String, threadId: Long?) = Unit }, scope2)
            val login = LoginViewModel(app2, platform, ui2)
            login.update { copy(serverUrl = stub.url, email = stub.settings.email, password = stub.settings.password) }
            login.submit()
            until { app2.session.user != null }
            val main2 = MainViewModel(app2, platform, ui2)
            // single() requires exactly one standalone draft with this subject after the restart.
            val saved = app2.drafts.standalone().single { it.payload.subject == "Rascunho guardado" }
            main2.openDraft(saved)
            val reopened = main2.composer.value!!
            assertEquals("Rascunho guardado", reopened.state.value.subject)
            until { reopened.state.value.documentText.contains("Texto de Rascunho guardado") }
        } finally {
            // The second instance's scopes aren't the rig's own, so they are cancelled here.
            ui2.cancel()
            scope2.cancel()
        }
    }

    @Test
    fun aDraftWrittenOnAnotherDeviceShowsUpAndDiscardingItRemovesItEverywhere() = job {
        val main = signIn()
        val phone = stub.admin()
        // The phone writes a draft with its own client id and only a subject in the payload.
        phone.api.putDraft("rascunho-do-celular", DraftPut(null, null, buildJsonObject { put("subject", "Do celular") }))
        until { app.drafts.standalone().any { it.payload.subject == "Do celular" } }

        main.openDraft(app.drafts.standalone().single { it.payload.subject == "Do celular" })
        main.closeTab(main.composer.value!!)
        main.answerClose(CloseChoice.Discard)
        until { serverDraft("Do celular") == null }
        // The phone's view of the server has no drafts left either.
        assertTrue(phone.api.drafts().isEmpty())
        // A pull of the phone's draft still under way puts it back a moment; the server's draft.deleted drops it.
        until { app.drafts.standalone().isEmpty() }
    }

    @Test
    fun aMailWithAnAttachmentSentFromOneAccountArrivesInTheOthersInbox() = job {
        val main = signIn()
        val c = compose(main, equipe().s.email, "Relatório")
        // 300,000 bytes of a repeating pattern, so the upload is large and its content is not
        // uniform.
        val file = File(dataDir, "planilha.bin").apply { writeBytes(ByteArray(300_000) { (it % 251).toByte() }) }
        c.files.attachFiles(listOf(file.path))
        // Sending waits until the upload reports "complete".
        until { c.attachments.value.singleOrNull()?.status == "complete" }
        c.send()

        until { app.queue.outboxItems().singleOrNull()?.status == "sent" }
        // A sent item's badge must read Delivered.
        assertEquals(DeliveryStage.Delivered, app.queue.badge(app.queue.outboxItems().single()).stage)
        until { main.tabs.value.isEmpty() } // the tab closes on the queue change after the send
        val me = app.accounts.value.first { it.email == stub.settings.email }
        val inbox = me.folders.first { it.specialUse == "inbox" }
        main.select(Selection.Folder(me.id, inbox.id, inbox.name))
        // The arrived thread must carry the attachment flag as well as the subject.
        until { main.lists.state.value.items.any { it.subject == "Relatório" && it.hasAttachments } }
        val arrived = main.lists.state.value.items.first { it.subject == "Relatório" }
        // The attachment's filename survives the trip from one account to the other.
        assertEquals("planilha.bin", app.api.thread(arrived.id).messages.last().attachments.single().filename)
    }

    @Test
    fun sendingWithoutARecipientShowsTheReasonAndQueuesNothing() = job {
        val main = signIn()
        val c = compose(main, stub.settings.email, "Sem destinatário")
        // Clearing To after compose set it leaves no recipient.
        c.setTo("")
        c.send()
        until { c.state.value.errorMessage != null }
        assertEquals("Informe pelo menos um destinatário.", c.state.value.errorMessage)
        // Validation stops the send before anything enters the outbox.
        assertTrue(app.queue.outboxItems().isEmpty())
    }

    /** Um envio que o servidor recusa: a conta de origem foi removida depois de o e-mail ser escrito. */
    private suspend fun JobRig.failedSend(main: MainViewModel, subject: String): ComposerViewModel {
        val c = compose(main, equipe().s.email, subject)
        // Setting removedAt marks the sending account as removed on the server, which makes it
        // refuse the send.
        stub.state.tx { equipe().removedAt = now() }
        c.send()
        until { app.queue.outboxItems().any { it.status == "failed" } }
        return c
    }

    @Test
    fun aSendTheServerRefusesIsAnnounced() = job {
        val main = signIn()
        val notices = mutableListOf<String>()
        // The collector runs on another coroutine, so notices is locked on both sides.
        scope.launch { app.messages.collect { synchronized(notices) { notices += it.text } } }
        val c = failedSend(main, "Vai falhar")
        until { synchronized(notices) { notices.any { it.startsWith("Envio falhou: ") } } }
        // The composer that sent reports the failure, and the outbox badge below shows Failed.
        assertTrue(c.sendFailed())
        assertEquals(DeliveryStage.Failed, app.queue.badge(app.queue.outboxItems().single()).stage)
    }

    @Test
    fun aFailedSendIsEditedFromTheOutboxAndSentFromAnotherAccount() = job {
        val main = signIn()
        val failed = failedSend(main, "Para editar")
        // edit returns true when it takes the failed item back into a composer.
        assertTrue(FailedSends.edit(main, app.queue.outboxItems().single()))

        // A aba que enviou volta aos rascunhos e reabre com o mesmo texto.
        until { main.composer.value?.let { it !== failed && it.state.value.subject == "Para editar" } == true }
        val again = main.composer.value!!
        until { again.state.value.documentText.contains("Texto de Para editar") }
        // Editing removes the failed item from the outbox.
        assertTrue(app.queue.outboxItems().none { it.status == "failed" })
        // Switching to the user's own account avoids the removed team account.
        again.setAccount(app.accounts.value.first { it.email == stub.settings.email }.id)
        again.send()
        until { app.queue.outboxItems().singleOrNull()?.status == "sent" }
    }

    @Test
    fun aFailedSendIsRetriedOrDiscardedFromTheOutbox() = job {
        val main = signIn()
        failedSend(main, "Tentar de novo")
        val row = app.queue.outboxItems().single()
        // Restoring the account lets the retried send succeed.
        stub.state.tx { equipe().removedAt = null }
        // retry is keyed by client_uuid and returns true when it requeues the item.
        assertTrue(app.queue.retry(row.client_uuid))
        until { app.queue.outboxItems().singleOrNull()?.status == "sent" && main.tabs.value.isEmpty() }

        failedSend(main, "Descartar")
        FailedSends.discard(main, app.queue.outboxItems().single { it.status == "failed" })
        until { main.tabs.value.isEmpty() }
        // Only the first, sent item remains; the discarded failure is gone.
        assertEquals(listOf("sent"), app.queue.outboxItems().map { it.status })
    }

    @Test
    fun anAgentsPendingSendIsListedAndCancelledButOneAlreadySentIsNot() = job {
        signIn()
        val me = stub.state.tx { users.values.first { it.email == stub.settings.email } }
        val agentId = stub.state.tx {
            val a = br.com.pritetec.inbox.api.AgentConnection(newId(), "Assistente")
            agents[a.id] = AgentRec(a, me.id)
            a.id
        }
        // Writes a "waiting" outbox record owned by the user, tied to the agent and held until
        // after.
        fun agentSend(subject: String, after: Long) = stub.state.tx {
            val req = br.com.pritetec.inbox.api.OutboxRequest(java.util.UUID.randomUUID().toString(), accounts.values.first { it.s.email == stub.settings.email }.s.id,
                to = listOf(br.com.pritetec.inbox.api.Address(null, "equipe@exemplo.com.br")), subject = subject, text = "Oi.")
            outbox[req.clientUuid] = OutboxRec(me.id, req, br.com.pritetec.inbox.api.OutboxStatus(req.clientUuid, "waiting"),
                now(), sendAfter = after, agentId = agentId)
            req.clientUuid
        }
        // A send due 600,000 past now is still waiting, so it can be cancelled.
        val later = agentSend("Sai depois", stub.state.now() + 600_000)
        // Only sends made through an agent are kept.
        val listed = app.api.pendingSends().filter { it.viaAgent != null }
        assertEquals(listOf("Sai depois"), listed.map { it.subject })
        assertEquals("Assistente", listed.single().viaAgent?.name)
        app.api.cancelSend(later)
        // After the cancel, no pending send is left.
        assertTrue(app.api.pendingSends().isEmpty())

        // O prazo de espera venceu antes do clique: o envio já saiu e não se cancela mais.
        val due = agentSend("Já saiu", stub.state.now() - 1)
        val e = assertFailsWith<br.com.pritetec.inbox.api.ApiException> { app.api.cancelSend(due) }
        assertEquals("Este envio já saiu e não pode mais ser cancelado.", e.message)
    }
}
