/*
 * Runs the reader-related jobs against the stub server, each inside job, and checks results
 * through until conditions rather than one-off reads. Each test seeds or finds mail with
 * stub.state.tx, gets a MainViewModel from ready, opens a thread and then inspects reader, list,
 * extras or server state. The shared helpers at the bottom work together. open waits until the
 * detail matches the requested id and has finished loading. firstThread turns a subject into an id
 * once the list holds it. inWebView loads HTML into a real hardened WebView on the JavaFX thread
 * and hands a value back to the test thread through futures.
 */
package br.com.pritetec.inbox.jobs

import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.ContactInput
import br.com.pritetec.inbox.api.OutboxRequest
import br.com.pritetec.inbox.api.RealtimeClient
import br.com.pritetec.inbox.api.RealtimeStatus
import br.com.pritetec.inbox.api.ThreadDetail
import br.com.pritetec.inbox.api.createContact
import br.com.pritetec.inbox.html.AnnotatedHtml
import br.com.pritetec.inbox.html.BlockedImages
import br.com.pritetec.inbox.html.ConversationAction
import br.com.pritetec.inbox.html.ConversationDocuments
import br.com.pritetec.inbox.send.DeliveryStage
import br.com.pritetec.inbox.stubs.StubState
import br.com.pritetec.inbox.stubs.mailFromOutside
import br.com.pritetec.inbox.stubs.projectWithMailbox
import br.com.pritetec.inbox.ui.DocumentFinder
import br.com.pritetec.inbox.ui.FindResult
import br.com.pritetec.inbox.ui.PlatformActions
import br.com.pritetec.inbox.ui.SecureMailWebView
import br.com.pritetec.inbox.ui.contacts.AgendaChoices
import br.com.pritetec.inbox.ui.main.ClickKind
import br.com.pritetec.inbox.ui.main.MainViewModel
import br.com.pritetec.inbox.ui.media.Viewing
import br.com.pritetec.inbox.ui.reader.ReaderTranslations
import br.com.pritetec.inbox.ui.reader.ThreadLabels
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.concurrent.Worker
import javafx.scene.Scene
import kotlinx.coroutines.launch
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Jobs 20–31: reading a thread and what the reader offers. */
class ReadingJobsTest {
    @Test
    fun clickingAThreadOpensItAndMarksItRead() = job {
        val main = ready()
        // The list must reach exactly four rows before a row is picked by subject. first throws if
        // no row carries that subject.
        until { main.list.value.items.size == 4 }
        val t = main.list.value.items.first { it.subject == "Proposta para o cliente novo" }
        // Precondition: the thread starts unread, otherwise the later unreadCount == 0 check would
        // prove nothing.
        assertTrue(t.unreadCount > 0)
        main.clickThread(t.id, ClickKind.Plain)
        // singleOrNull keeps this false while the detail has zero or several messages, so it also
        // requires the thread to hold exactly one message.
        until { main.reader.value.detail?.messages?.singleOrNull()?.bodyText?.contains("Pode revisar a proposta") == true }
        // Checks the server side: every message of the thread in the stub's state must carry SEEN,
        // so the read mark reached the server and not only the local list.
        until { stub.state.tx { threadMessages(t.id).all { StubState.SEEN in it.m.flags } } }
        // firstOrNull keeps the check false rather than throwing while the row is briefly absent
        // during a list reload.
        until { main.list.value.items.firstOrNull { it.id == t.id }?.unreadCount == 0 }
    }

    @Test
    fun theHtmlBodyIsShownWithoutScriptsOrHandlers() = job {
        // The body carries three script vectors: an onclick handler, a script element that would
        // rewrite the title to "invadido", and a javascript: link.
        val id = stub.state.tx {
            arrive("Oferta", html = "<p onclick=\"steal()\">Oferta <b>boa</b></p><script>document.title='invadido'</script>" +
                "<a href=\"javascript:steal()\">aqui</a>")
        }
        val main = ready()
        val detail = open(main, id)
        // The branch depends on whether the platform offers a conversation view. Both branches
        // require the visible text to survive and the injected title text to be absent.
        if (main.platform.conversationView != null) {
            // The WebView path: the conversation document, loaded in the reader's hardened WebView.
            val html = ConversationDocuments.build(detail.messages, main.reader.value.imagesAllowed).html
            // Checks the built document before any WebView sees it: none of the three vectors may
            // remain in the markup.
            assertFalse(html.contains("<script", ignoreCase = true) || html.contains("onclick") || html.contains("javascript:"))
            // textContent of the root element gathers all the text the document holds, and
            // javaScriptEnabled is read from the same view, both on the FX thread.
            val (text, js) = inWebView(html) { it.webView.engine.document.documentElement.textContent to it.javaScriptEnabled }
            assertTrue("Oferta boa" in text && "invadido" !in text)
            assertFalse(js)
        } else {
            // The Compose fallback (-Dwes.inbox.webview=off): the per-message text.
            val text = AnnotatedHtml.render(detail.messages.single().bodyHtml!!).text
            assertTrue("Oferta boa" in text && "invadido" !in text)
        }
    }

    @Test
    fun remoteImagesStayBlockedUntilTheUserLoadsThem() = job {
        val id = stub.state.tx { arrive("Com imagem", html = "<p>Logo:</p><img src=\"https://imagens.fora.com.br/logo.png\">") }
        val main = ready()
        val detail = open(main, id)
        // BlockedImages.of gets both the built document and the same imagesAllowed set, so one
        // remote img under the current permissions gives a count of 1.
        val blocked = BlockedImages.of(ConversationDocuments.build(detail.messages, main.reader.value.imagesAllowed), main.reader.value.imagesAllowed)
        assertEquals(1, blocked.count)
        main.allowImages(blocked.messageIds) // "Carregar" on the bar
        // The document is rebuilt with the updated imagesAllowed so the check runs on what the
        // reader would now show, not on the document built before allowImages.
        val doc = ConversationDocuments.build(detail.messages, main.reader.value.imagesAllowed)
        assertEquals(0, BlockedImages.of(doc, main.reader.value.imagesAllowed).count)
        // The original URL must be back in the markup, so allowing images restores the src rather
        // than only zeroing the counter.
        assertTrue("https://imagens.fora.com.br/logo.png" in doc.html)
    }

    @Test
    fun findInMessageCountsAndStepsThroughTheMatches() = job {
        // The two matches differ in case ("promoção" and "PROMOÇÃO"), so a total of 2 shows that
        // the search ignores case.
        val id = stub.state.tx { arrive("Promoção", html = "<p>Veja a promoção.</p><p>Outra PROMOÇÃO aqui.</p>") }
        val main = ready()
        val detail = open(main, id)
        assertNotNull(main.platform.conversationView, "Ctrl+F searches the WebView reader")
        val html = ConversationDocuments.build(detail.messages, main.reader.value.imagesAllowed).html
        val found = inWebView(html) { v ->
            val finder = DocumentFinder({ v.webView.engine.document }, {}, { 400.0 })
            // The same query three times steps 1 of 2, then 2 of 2, then wraps back to 1 of 2. A
            // query with no hits gives 0 of 0.
            listOf(finder.find("promoção", true), finder.find("promoção", true), finder.find("promoção", true), finder.find("xyzq", true))
        }
        assertEquals(listOf(FindResult(1, 2), FindResult(2, 2), FindResult(1, 2), FindResult(0, 0)), found)
    }

    @Test
    fun translatingShowsTheConversationInTheChosenLanguage() = job {
        val main = ready()
        val detail = open(main, firstThread(main, "Boletos do mês"))
        // Already in Portuguese: nothing is sent, the bar says so.
        main.translations.toggle(detail)
        assertEquals("Esta conversa já está em português.", main.translations.of(detail.thread.id)?.notice)
        // Switching the target to en starts a translation. byMessage stays empty until its result
        // arrives, so the until below waits for it.
        main.translations.changeTarget(detail, "en")
        until { main.translations.of(detail.thread.id)?.byMessage?.isNotEmpty() == true }
        // applied overlays the stored translation onto the detail. The single() below also
        // requires the thread to hold one message.
        val shown = ReaderTranslations.applied(detail, main.translations.of(detail.thread.id))
        assertTrue(shown.messages.single().bodyText!!.startsWith("[en] Olá,"))
        main.translations.toggle(detail) // back to the original, in memory
        // Comparing to false, not null, requires the entry to still exist after the second toggle.
        // The translation is kept and only hidden.
        assertEquals(false, main.translations.of(detail.thread.id)?.showing)
    }

    @Test
    fun theOriginalHeadersOfAMessageAreShown() = job {
        val main = ready()
        val detail = open(main, firstThread(main, "Boletos do mês"))
        main.mailExtras.showHeaders(detail.messages.single())
        // text stays null until the raw headers load, so this waits before the assertion
        // dereferences it.
        until { main.mailExtras.headers.value?.text != null }
        assertTrue(main.mailExtras.headers.value!!.text!!.contains("Subject: Boletos do mês"))
    }

    @Test
    fun unsubscribingSendsTheRequestTheMailOffers() = job {
        val notices = shown()
        val main = ready()
        val detail = open(main, firstThread(main, "Novidades da semana"))
        main.mailExtras.askUnsubscribe(detail.messages.single())
        // Confirm only once info has arrived. The request sent depends on what the mail offers.
        until { main.mailExtras.unsubscribe.value?.info != null }
        main.mailExtras.confirmUnsubscribe()
        notices.waitFor { it.text == "Pedido de descadastro enviado a exemplo.com.br." }
        // After confirming, the dialog state is cleared and the stub has recorded exactly one
        // unsubscribe request.
        assertEquals(null, main.mailExtras.unsubscribe.value)
        assertEquals(1, stub.state.tx { unsubscribes.size })
    }

    @Test
    fun theSenderIsAddedToContactsOnce() = job {
        val main = ready()
        val detail = open(main, firstThread(main, "Boletos do mês"))
        // from!! throws if the message has no sender. adding then holds the sender paired with the
        // account id.
        main.mailExtras.addToAgenda(detail.messages.single().from!!, detail.thread.accountId)
        val (sender, accountId) = main.mailExtras.adding.value!!
        // What AddContactDialog saves with its first choice.
        val choice = AgendaChoices.of(app.accounts.value.first { it.id == accountId }, app.inbox.projects.value).first()
        val add = ContactInput(choice.scope, sender.address, sender.name, null, choice.projectId, choice.accountId)
        app.api.createContact(add)
        // Exactly one contact exists afterwards, holding the sender's address.
        assertEquals(listOf("financeiro@exemplo.com.br"), stub.state.tx { contacts.values.map { it.c.email } })
        // The same address again is refused as already there.
        val again = runCatching { app.api.createContact(add) }.exceptionOrNull()
        // If the second call succeeded, again is null and the cast throws. The test passes only
        // when the server answers 409.
        assertEquals(409, (again as br.com.pritetec.inbox.api.ApiException).status)
    }

    @Test
    fun theHeaderBlockListsEveryRecipient() = job {
        // One cc has a name and one has none, which gives the two display forms checked below.
        val id = stub.state.tx { arrive("Reunião", cc = listOf(Address("Ana", "ana@fora.com.br"), Address(null, "beto@fora.com.br"))) }
        val main = ready()
        // chronological(...).last() picks the newest message of the thread.
        val latest = ConversationDocuments.chronological(open(main, id).messages).last()
        assertEquals("Cliente", latest.from?.name)
        assertEquals(listOf(stub.settings.email), latest.to.map { it.address })
        // display() gives "Name <address>" when a name exists and the bare address otherwise, as
        // the two expected entries show.
        assertEquals(listOf("Ana <ana@fora.com.br>", "beto@fora.com.br"), latest.cc.map { it.display().toString() })
    }

    @Test
    fun anAttachmentIsSavedAndOpenedFromTheReader() = job {
        val notices = shown()
        val saved = File(dataDir, "salvo.txt")
        val opened = mutableListOf<String>()
        val desktop = platform
        // The OS save dialog and file opener answer as the user would.
        val os = object : PlatformActions by desktop {
            override suspend fun chooseSaveLocation(suggestedName: String) = saved.path
            // opened is shared with the test thread's check further down, so both sides lock on
            // it.
            override fun openFile(path: String) { synchronized(opened) { opened += path } }
        }
        ready()
        // This MainViewModel is built with os, so the reader's attachment actions reach the
        // overrides above.
        val main = MainViewModel(app, os, scope)
        val id = stub.state.tx { arrive("Documentos", files = listOf(Triple("nota.txt", "text/plain", "linha 1".toByteArray()), Triple("setup.exe", "application/octet-stream", "MZ".toByteArray()),
            Triple("foto.png", "image/png", byteArrayOf(1, 2, 3)))) }
        // The destructuring relies on the attachments keeping the order they were added: txt, exe,
        // png.
        val (txt, exe, png) = open(main, id).messages.single().attachments
        main.saveAttachment(txt)
        notices.waitFor { it.text == "Anexo salvo em ${saved.path}" }
        assertEquals("linha 1", saved.readText())
        // A program asks first; "Abrir mesmo assim" opens the copy in the temp folder.
        main.attachments.requestOpen(exe)
        // An executable is not opened directly. confirmOpen holds it until the user answers.
        assertEquals(exe, main.confirmOpen.value)
        main.answerOpenConfirmation(true)
        until { synchronized(opened) { opened.isNotEmpty() } }
        // single() requires exactly one opened path, and the copy's content must equal the
        // attached "MZ" bytes.
        assertEquals("MZ", File(opened.single()).readText())
        // A picture opens in the app's own viewer, downloaded first.
        main.onConversationAction(ConversationAction.ViewAttachment(png.id))
        // as? keeps the check false while viewing holds any other state, until the png is shown as
        // a Viewing.File.
        until { (main.attachments.viewing.value as? Viewing.File)?.attachment == png }
    }

    @Test
    fun someoneTypingAndTheReplysDeliveryShowInTheReader() = job {
        val main = ready()
        // projectWithMailbox returns a pair, and only its second part, the mailbox account, is
        // used for the incoming mail and the reply.
        val (_, shop) = projectWithMailbox(app)
        val threadId = stub.mailFromOutside(app, shop, "contato@loja.com.br", "Pedido 12", "Chegou?")
        stub.state.tx { addUser("Bia", "bia@exemplo.com.br", "senha123", superadmin = true) }
        // Bia signs in on a separate device, so her typing arrives from another session through
        // the realtime channel.
        val bia = stub.device().also { it.login("bia@exemplo.com.br", "senha123") }
        val biaLink = RealtimeClient(bia.api).also { it.start(scope) }
        // Both links must be connected before typing is sent, or the event could go out with no
        // listener.
        until { biaLink.status.value == RealtimeStatus.Connected && app.realtime.status.value == RealtimeStatus.Connected }
        // sendTyping is launched in scope, so the test can go on to wait for its effect.
        scope.launch { biaLink.sendTyping(threadId) }
        until { app.typing.value[threadId]?.user?.name == "Bia" } // TypingLine: "Bia está respondendo esta conversa…"
        // The reply goes through the send queue; its message gets the delivery badge.
        val detail = open(main, threadId)
        // The reply answers the thread's last message. The thread id is passed so the queue can
        // tie delivery badges to it.
        app.queue.enqueue(OutboxRequest("resposta-12", shop, detail.messages.last().id, listOf(Address(null, "contato@loja.com.br")),
            subject = "Re: Pedido 12", text = "Chegou sim."), threadId)
        until {
            // refresh runs on every check so the detail includes the reply once the queue has sent
            // it.
            main.refresh()
            val d = main.reader.value.detail
            d != null && app.queue.badgesFor(threadId, d.messages).values.any { it.stage == DeliveryStage.Delivered }
        }
        biaLink.stop()
    }

    @Test
    fun theHistoryTabListsTheThreadsEvents() = job {
        val main = ready()
        val detail = open(main, firstThread(main, "Boletos do mês"))
        main.assignToMe()
        // Waits for the local detail to show the signed-in user as assignee before asking the
        // server.
        until { main.reader.value.detail?.thread?.assignedUserId == app.session.user?.id }
        until { stub.state.tx { threads.getValue(detail.thread.id).events.isNotEmpty() } } // the server took the change
        // The events come only with a freshly loaded detail, so the refresh follows the
        // server-side check.
        main.refresh() // F5 brings the events with the detail
        until { main.reader.value.detail?.events?.isNotEmpty() == true }
        // ThreadLabels.event turns each event into its label, and exactly one event, the
        // assignment, is expected.
        assertEquals(listOf("Atribuiu a Administrador"), main.reader.value.detail!!.events.map(ThreadLabels::event))
        // The refresh keeps the reader on the same thread.
        assertEquals(detail.thread.id, main.reader.value.threadId)
    }
}

/** Opens thread [id] as a click in the list does, and waits for its detail. */
private suspend fun open(main: MainViewModel, id: Long): ThreadDetail {
    main.openThread(id)
    // Also waiting for !loading means the detail returned is the finished load, not a previous
    // thread's detail still on screen.
    until { main.reader.value.detail?.thread?.id == id && !main.reader.value.loading }
    return main.reader.value.detail!!
}

private suspend fun firstThread(main: MainViewModel, subject: String): Long {
    // Waits until some row carries the subject, then returns the first such row's id.
    until { main.list.value.items.any { it.subject == subject } }
    return main.list.value.items.first { it.subject == subject }.id
}

/** Loads [html] into the reader's hardened WebView, as WebConversationView shows it, then [read]s it on the FX thread. */
private fun <T> inWebView(html: String, read: (SecureMailWebView) -> T): T {
    // Bridges the FX thread, where the view is built and loaded, and the test thread, which blocks
    // on get.
    val loaded = CompletableFuture<SecureMailWebView>()
    Platform.runLater {
        val view = SecureMailWebView(onLink = {}, fitContent = false)
        // The Scene puts the WebView into a 600×400 scene graph. Only the view is kept.
        Scene(view.webView, 600.0, 400.0)
        // The isDone guard makes only the first SUCCEEDED complete the future, and later load
        // changes are ignored.
        view.webView.engine.loadWorker.stateProperty().addListener { _, _, s ->
            if (s == Worker.State.SUCCEEDED && !loaded.isDone) loaded.complete(view)
        }
        // load is called after the listener is attached, so the SUCCEEDED transition can't be
        // missed.
        view.load(html)
    }
    // Throws TimeoutException if the page hasn't loaded within 30 seconds.
    val view = loaded.get(30, TimeUnit.SECONDS)
    val result = CompletableFuture<T>()
    // read runs on the FX thread. Its value or exception goes into result, so a failing read
    // surfaces through get instead of leaving the test waiting out the full timeout.
    Platform.runLater { runCatching { read(view) }.fold(result::complete, result::completeExceptionally) }
    return result.get(10, TimeUnit.SECONDS)
}
