/*
 * Drives message writing end to end, from opening a composer to checking what the stub server
 * received or recorded. composerScreen gives a MainViewModel whose platform returns no document
 * editor, so each composer uses RichDocumentEditor, and tests can cast vm.document and edit its
 * body directly. openAndReply opens a seeded thread and answers it. send addresses and sends a
 * composer, then polls the stub's messages for the outgoing copy. Contacts, templates and
 * signatures are seeded in stub.state.tx before composerScreen so that the app loads them when it
 * signs in.
 */
package br.com.pritetec.inbox.jobs

import androidx.compose.ui.text.TextRange
import br.com.pritetec.inbox.api.AgendaContact
import br.com.pritetec.inbox.api.AiCredentialInput
import br.com.pritetec.inbox.api.Template
import br.com.pritetec.inbox.api.saveAiCredential
import br.com.pritetec.inbox.api.suggestContacts
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.stubs.ContactRec
import br.com.pritetec.inbox.ui.PlatformActions
import br.com.pritetec.inbox.ui.composer.ComposeMode
import br.com.pritetec.inbox.ui.composer.ComposerViewModel
import br.com.pritetec.inbox.ui.composer.DocumentEditor
import br.com.pritetec.inbox.ui.composer.FormatCommand
import br.com.pritetec.inbox.ui.composer.RichDocumentEditor
import br.com.pritetec.inbox.ui.main.MainViewModel
import br.com.pritetec.inbox.ui.main.Selection
import br.com.pritetec.inbox.ui.main.runShortcut
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Jobs 42–50: writing a message, from opening the composer to what reaches the server. */
class ComposeJobsTest {
    @Test
    fun newMessageFromAMailboxFolderIsWrittenFromThatMailbox() = job {
        val main = composerScreen()
        // The team mailbox is found by its "equipe@" prefix.
        val team = app.accounts.value.first { it.email.startsWith("equipe@") }
        main.select(Selection.Folder(team.id, team.folders.first { it.specialUse == "inbox" }.id, "Entrada"))
        // newMessage is called with no account, so the account comes from the selected folder,
        // which the next assertion checks.
        main.newMessage()
        val tab = main.composer.value!!
        assertEquals(team.id, tab.state.value.accountId)
        assertEquals("Novo e-mail", tab.tabTitle())
    }

    @Test
    fun replyAndForwardQuoteTheMessageForTheRightPeople() = job {
        val main = composerScreen()
        val reply = main.openAndReply("Boletos do mês", ComposeMode.Reply)
        assertEquals("Financeiro <financeiro@exemplo.com.br>", reply.state.value.to)
        assertEquals("Re: Boletos do mês", reply.state.value.subject)
        // The quoted body fills in after the reply opens, so it is polled rather than asserted.
        until { "Seguem os boletos do mês" in reply.state.value.documentHtml }
        // After the reply is discarded, the same thread is still open in the reader for the
        // forward.
        reply.discard()
        val forward = main.reply(ComposeMode.Forward)!!
        assertEquals("", forward.state.value.to)
        assertEquals("Enc: Boletos do mês", forward.state.value.subject)
        until { "Mensagem encaminhada" in forward.state.value.documentHtml }
    }

    @Test
    fun aMailtoLinkInAMessageOpensAnAddressedComposer() = job {
        val main = composerScreen()
        // An address without "@" opens no tab.
        main.openLink("mailto:sem-arroba")
        assertTrue(main.tabs.value.isEmpty())
        // The emoji in the subject is left unescaped, as some senders write it.
        main.openLink("mailto:cliente@fora.com.br?subject=Pedido%20123%20📦&body=Oi%2C%20tudo%20bem%3F")
        val tab = main.composer.value!!
        assertEquals("cliente@fora.com.br", tab.state.value.to)
        assertEquals("Pedido 123 📦", tab.state.value.subject)
        until { "Oi, tudo bem?" in tab.state.value.documentText }
    }

    @Test
    fun boldAndALinkFromTheToolbarReachTheSentMail() = job {
        val main = composerScreen()
        main.newMessage()
        val vm = main.composer.value!!
        // The cast works only because composerScreen takes away the WebView editor.
        val body = (vm.document as RichDocumentEditor).body
        body.insertText("Segue o site.")
        // TextRange(0, 5) covers "Segue".
        body.rich.selection = TextRange(0, 5)
        vm.document.format(FormatCommand.Bold)
        // In "Segue o site.", the range 8 to 12 covers "site".
        body.rich.selection = TextRange(8, 12)
        assertFalse(vm.document.addLink("javascript:alert(1)"))
        assertTrue(vm.document.addLink("www.exemplo.com.br"))
        val sent = send(vm, "equipe@exemplo.com.br", "Com formato")
        // The regex accepts either <b> or <strong>.
        assertTrue(Regex("<(b|strong)>Segue</(b|strong)>").containsMatchIn(sent), sent)
        assertTrue("href=\"https://www.exemplo.com.br\"" in sent, sent)
    }

    @Test
    fun anAddressFromTheAgendaIsSuggestedAndCountedWhenTheMailGoes() = job {
        val user = stub.state.users.values.first()
        stub.state.tx {
            val id = newId()
            // The contact belongs to the first user, so it is suggested to that user's composer.
            contacts[id] = ContactRec(AgendaContact(id, "personal", email = "cliente@fora.com.br", name = "Cliente Bom"), user.id)
        }
        val main = composerScreen()
        main.newMessage()
        val vm = main.composer.value!!
        // Only the "clien" prefix is given; single() requires exactly one suggestion.
        val picked = vm.app.api.suggestContacts("clien", vm.state.value.accountId).single()
        vm.setTo(picked.recipient())
        vm.setSubject("Olá")
        vm.send()
        // Sending to the suggested contact should raise its useCount from 0 to 1.
        until { stub.state.tx { contacts.values.single().c.useCount } == 1 }
    }

    @Test
    fun theMailboxSignatureComesInANewMessageAndAgainWithCtrlShiftS() = job {
        stub.state.tx {
            users.values.first().jobTitle = "Suporte"
            // {nome} and {cargo} in the signature are filled with the user's name and job title;
            // the test expects "Administrador" and "Suporte".
            accounts.values.first().let { it.s = it.s.copy(signatureHtml = "Abraços,<br>{nome}<br>{cargo}") }
        }
        val main = composerScreen()
        main.newMessage(app.accounts.value.first { it.email == stub.settings.email })
        val vm = main.composer.value!!
        until { "Administrador" in vm.state.value.documentText && "Suporte" in vm.state.value.documentText }
        val body = (vm.document as RichDocumentEditor).body
        // The caret goes to the end of the text, so the shortcut adds the second signature after
        // the first.
        body.rich.selection = TextRange(body.rich.annotatedString.text.length)
        runShortcut(main, ShortcutAction.InsertSignature)
        until { Regex("Suporte").findAll(vm.state.value.documentText).count() == 2 }
        // The second signature's "Abraços" following the first one's "Suporte" shows the insert
        // happened at the caret.
        assertTrue(Regex("Suporte\\s+Abraços").containsMatchIn(vm.state.value.documentText), vm.state.value.documentText)
    }

    @Test
    fun aCannedReplyIsFilledFromTheThreadAndCountedAsUsed() = job {
        val user = stub.state.users.values.first()
        stub.state.tx {
            val id = newId()
            templates[id] = Template(id, ownerUserId = user.id, scope = "personal", title = "Recebido",
                bodyHtml = "<p>{Olá|Oi} {nome}, recebemos o pedido, {= contato.nome.toUpperCase() }.</p>")
        }
        val main = composerScreen()
        val reply = main.openAndReply("Boletos do mês", ComposeMode.Reply)
        until { reply.templates.list("receb").isNotEmpty() }
        reply.insertTemplate(reply.templates.list("receb").single())
        // Either greeting is accepted; for the "Financeiro" contact the expression gives
        // "FINANCEIRO".
        until { Regex("(Olá|Oi) Financeiro, recebemos o pedido, FINANCEIRO.").containsMatchIn(reply.state.value.documentText) }
        until { stub.state.tx { templates.values.single().usageCount } == 1 }
    }

    @Test
    fun aiAdjustRewritesTheSelectedText() = job {
        val main = composerScreen()
        // The credential is saved before the composer opens so that the AI adjust has a key.
        app.api.saveAiCredential(null, AiCredentialInput(label = "Chave", apiKey = "sk-teste-1234", scope = "all", projectIds = emptyList()))
        main.newMessage()
        val vm = main.composer.value!!
        val body = (vm.document as RichDocumentEditor).body
        body.insertText("segue o pedido")
        // Range 0 to 14 is all of "segue o pedido".
        body.rich.selection = TextRange(0, 14)
        vm.adjustSelection()
        // Checking that aiBusy is false as well makes sure the rewrite has finished, not just
        // started.
        until { !vm.state.value.aiBusy && "Segue o pedido." in vm.state.value.documentText }
    }

    @Test
    fun attachmentsArePickedShrunkForwardedAndUploaded() = job {
        val main = composerScreen()
        // Forwarding brings the original's boletos.txt, so two attachments are expected.
        main.openAndReply("Boletos do mês", ComposeMode.Forward)
        val vm = main.composer.value!!
        // The test image is 3000 by 1500 pixels.
        val photo = File(dataDir, "foto.png").also { ImageIO.write(BufferedImage(3000, 1500, BufferedImage.TYPE_INT_RGB), "png", it) }
        vm.files.attachFiles(listOf(photo.path))
        until { vm.attachments.value.map { it.filename }.toSet() == setOf("boletos.txt", "foto.png") }
        until { vm.attachments.value.all { it.status == "complete" } }
        val uploaded = stub.state.tx { uploads.values.single { it.filename == "foto.png" }.data }
        // The upload's width of 2000 shows the 3000-pixel photo was shrunk before upload.
        assertEquals(2000, ImageIO.read(uploaded.inputStream()).width)
    }
}

/**
 * The program as it runs with `-Dwes.inbox.webview=off`: the platform gives no WebView editor, so
 * the composer writes in the Compose [RichDocumentEditor], which needs no window to take edits.
 */
private suspend fun JobRig.composerScreen(): MainViewModel {
    signIn()
    until { app.accounts.value.size == 2 }
    // Every platform action is delegated except documentEditor, which returns null.
    val noWebView = object : PlatformActions by platform {
        override fun documentEditor(): DocumentEditor? = null
    }
    return MainViewModel(app, noWebView, scope)
}

/** Opens the seeded thread [subject] from the unified inbox and answers it in [mode]. */
private suspend fun MainViewModel.openAndReply(subject: String, mode: ComposeMode): ComposerViewModel {
    select(Selection.View("unified"))
    until { list.value.items.any { it.subject == subject } }
    openThread(list.value.items.first { it.subject == subject }.id)
    // The reader's detail has to be loaded before reply gives a composer; the !! below relies on
    // that.
    until { reader.value.detail != null }
    return reply(mode)!!
}

/** Addresses [vm], sends it and waits for the copy in the stub's Sent folder; gives that copy's HTML. */
private suspend fun JobRig.send(vm: ComposerViewModel, to: String, subject: String): String {
    vm.setTo(to)
    vm.setSubject(subject)
    vm.send()
    var html: String? = null
    // html is set inside the polled lambda, so the loop ends as soon as the outgoing copy with
    // this subject shows up.
    until {
        html = stub.state.tx { messages.values.firstOrNull { it.m.direction == "out" && it.m.subject == subject }?.m?.bodyHtml }
        html != null
    }
    return html!!
}
