/*
 * Exercises the organising commands: read marks, archive and reopen, trash with undo, permanent
 * delete, moves, labels, categories, assignment, spam reports and blocking, folder commands and
 * filters. Each test acts through MainViewModel or the functions the UI calls, then polls with
 * until until the stub's state, read inside stub.state.tx, and the client's flows agree. Notices
 * are captured from app.messages by shown(), starting from the moment it is called, and waitFor
 * polls that captured list. The internal helpers threadId, onStub, openAndRead and inbox are
 * shared with other job tests; folderOf and projectThread stay private to this file.
 */
package br.com.pritetec.inbox.jobs

import br.com.pritetec.inbox.api.BlockInput
import br.com.pritetec.inbox.api.CategoryCreateRequest
import br.com.pritetec.inbox.api.FolderInput
import br.com.pritetec.inbox.api.LabelInput
import br.com.pritetec.inbox.api.LabelPatch
import br.com.pritetec.inbox.api.RuleAction
import br.com.pritetec.inbox.api.ThreadAction
import br.com.pritetec.inbox.api.createFolder
import br.com.pritetec.inbox.api.toInput
import br.com.pritetec.inbox.app.Notice
import br.com.pritetec.inbox.data.AdminRepository
import br.com.pritetec.inbox.stubs.mailFromOutside
import br.com.pritetec.inbox.stubs.projectWithMailbox
import br.com.pritetec.inbox.ui.admin.AdminTarget
import br.com.pritetec.inbox.ui.admin.AdminViewModel
import br.com.pritetec.inbox.ui.admin.saveRuleRequest
import br.com.pritetec.inbox.ui.admin.createRuleFromOpenThread
import br.com.pritetec.inbox.ui.main.FolderDialog
import br.com.pritetec.inbox.ui.main.FolderModes
import br.com.pritetec.inbox.ui.main.MainViewModel
import br.com.pritetec.inbox.ui.main.ToolKind
import br.com.pritetec.inbox.ui.main.emptyFolderAction
import br.com.pritetec.inbox.ui.main.folderDeleteAction
import br.com.pritetec.inbox.ui.main.folderSaveAction
import br.com.pritetec.inbox.ui.main.folderSelection
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Jobs 32–41: organising mail, on one thread and on the selection. */
class OrganizeJobsTest {
    @Test
    fun markUnreadArchiveAndReopenFromTheReader() = job {
        // Collection starts here, before any action, so every notice the later steps raise lands
        // in said.
        val said = shown()
        val main = inbox()
        val id = threadId("Boletos do mês")
        openAndRead(main, id)
        // markUnread acts on the thread open in the reader; the stub's unread count proves the
        // server took it.
        main.markUnread()
        until { onStub(id).unreadCount > 0 }
        main.archive()
        // Both the stub's status and the notice are required, so the notice alone cannot pass for
        // an archived thread.
        until { onStub(id).status == "archived" && said.any { it.text == "Conversa arquivada" } }
        // It now lives in the account's Arquivo folder, where the user reopens it.
        val archive = { app.accounts.value.first { it.email == stub.settings.email }.let { a -> a.folders.firstOrNull { it.name == "Arquivo" }?.let { a to it } } }
        until { archive() != null }
        main.select(archive()!!.let { (a, f) -> folderSelection(a, f) })
        // Waits for the loaded page to hold the thread, not only for loading to end, before
        // opening it.
        until { !main.list.value.loading && main.list.value.items.any { it.id == id } }
        openAndRead(main, id)
        main.reopen()
        until { onStub(id).status == "open" && said.any { it.text == "Conversa reaberta" } }
    }

    @Test
    fun trashTwoPickedThreadsAndUndo() = job {
        val said = shown()
        val main = inbox()
        val ids = listOf(threadId("Boletos do mês"), threadId("Proposta para o cliente novo"))
        // Both ids are picked so that targetIds() hands them together to delete.
        main.lists.pickMany(ids, add = false)
        main.actions.delete(main.targetIds(), permanent = false)
        // The check below expects both threads in this one folder, so both must belong to ids[0]'s
        // account.
        val trash = folderOf(ids[0], "trash")
        until { ids.all { onStub(it).folderIds == listOf(trash) } && main.list.value.items.none { it.id in ids } }
        // The count in the notice matches the two picked threads; its action is the undo.
        val undo = said.waitFor { it.text == "2 conversas na Lixeira" }.action!!
        undo.run()
        // Undo is complete only when neither thread is in Trash on the stub and both rows are back
        // in the list.
        until { ids.all { trash !in onStub(it).folderIds } && main.list.value.items.count { it.id in ids } == 2 }
    }

    @Test
    fun deleteForeverAsksFirstThenRemovesTheThread() = job {
        val said = shown()
        val main = inbox()
        val id = threadId("Proposta para o cliente novo")
        // With permanent = true nothing is deleted yet: the ids wait in confirmDelete for an
        // answer.
        main.actions.delete(listOf(id), permanent = true)
        assertEquals(listOf(id), main.actions.confirmDelete.value)
        main.actions.answerDelete(true)
        // Confirmed, the thread is removed from the stub's threads map rather than moved to
        // another folder.
        until { stub.state.tx { id !in threads } && said.any { it.text == "1 conversa excluída definitivamente" } }
        until { main.list.value.items.none { it.id == id } }
    }

    @Test
    fun moveAThreadToAFolderAndUndo() = job {
        val said = shown()
        val main = inbox()
        val id = threadId("Boletos do mês")
        // The folder is made in the thread's own account, taken from its list row. Accounts are
        // then refreshed so that the client knows the folder before the move targets it.
        val folder = app.api.createFolder(main.list.value.items.first { it.id == id }.accountId, FolderInput("Clientes"))
        app.inbox.refreshAccounts()
        main.actions.run(listOf(id), ThreadAction.Move, folder.id)
        until { onStub(id).folderIds == listOf(folder.id) && main.list.value.items.none { it.id == id } }
        said.waitFor { it.text == "1 conversa movida" }.action!!.run()
        // Undo puts the thread back in exactly the inbox folder of its account.
        until { onStub(id).folderIds == listOf(folderOf(id, "inbox")) }
    }

    @Test
    fun labelAThreadAndAMessageThenRenameAndDeleteTheLabel() = job {
        val main = inbox()
        val id = threadId("Boletos do mês")
        val label = app.labels.create(LabelInput("user", "Urgente", "#e53935"))
        // Labelled from the tag menu of the open conversation: the reader's chips follow at once.
        openAndRead(main, id)
        // Toggling on the thread changes the stub and the list row; the reader's chips are awaited
        // next.
        main.labelUi.toggleOnThreads(listOf(id), label)
        until { label.id in onStub(id).labelIds && label.id in main.list.value.items.first { it.id == id }.labelIds }
        until { main.reader.value.detail?.messages?.firstOrNull()?.labelIds == listOf(label.id) }
        // Toggling the same label on the thread's first message removes it again, from the stub's
        // thread and from the reader's message alike.
        main.labelUi.toggleOnMessage(main.reader.value.detail!!.messages.first(), label)
        until { label.id !in onStub(id).labelIds && main.reader.value.detail!!.messages.first().labelIds.isEmpty() }
        app.labels.update(label.id, LabelPatch("Muito urgente"))
        assertEquals("Muito urgente", stub.state.tx { labels.getValue(label.id).l.name })
        app.labels.delete(label.id)
        // Deleting removes the label from the stub's map, and the client's list below ends up
        // empty.
        assertEquals(false, stub.state.tx { label.id in labels })
        assertEquals(emptyList(), app.labels.labels.value)
    }

    @Test
    fun setAndClearTheProjectCategoryOfAThread() = job {
        val main = signIn()
        val (project, id) = projectThread()
        // The category belongs to the project that owns the thread's mailbox.
        val cat = AdminRepository(app).createCategory(CategoryCreateRequest(project, "Financeiro", "financeiro"))
        openAndRead(main, id)
        main.setCategory(cat.id)
        until { onStub(id).categoryId == cat.id && main.reader.value.detail?.thread?.categoryId == cat.id }
        // Category with a null argument clears the thread's category on the stub.
        main.actions.run(listOf(id), ThreadAction.Category, null)
        until { onStub(id).categoryId == null }
    }

    @Test
    fun assignToMeThenUnassign() = job {
        val said = shown()
        val main = signIn()
        val (_, id) = projectThread()
        openAndRead(main, id)
        main.assignToMe()
        // The assigned id is the signed-in user's, and the notice confirms it.
        until { onStub(id).assignedUserId == app.session.user!!.id && said.any { it.text == "Atribuída a você" } }
        until { main.reader.value.detail?.thread?.assignedUserId == app.session.user!!.id }
        main.unassign()
        until { onStub(id).assignedUserId == null && main.reader.value.detail?.thread?.assignedUserId == null }
    }

    @Test
    fun reportSpamAndBlockTheSender() = job {
        val said = shown()
        val main = inbox()
        val id = threadId("Boletos do mês")
        openAndRead(main, id)
        main.blocking.askReport(listOf(id))
        // Confirming with thenBlock files the report, moves the thread to Junk and then opens a
        // block question for the sender, asserted below.
        main.blocking.answerReport(confirm = true, thenBlock = true)
        until { onStub(id).folderIds == listOf(folderOf(id, "junk")) && stub.state.tx { spamReports.size } == 1 }
        said.waitFor { it.text.startsWith("Denúncia registrada: 1 mensagem.") }
        assertEquals("financeiro@exemplo.com.br", main.blocking.block.value!!.sender)
        // Drops the question without blocking anything.
        main.blocking.dismissBlock()
        // "Bloquear remetente…" on a project's thread, over the whole server: the sender's next mail
        // to the project's mailbox lands in its Spam.
        val (_, pt) = projectThread()
        openAndRead(main, pt)
        main.blocking.askBlock(main.reader.value.detail!!.thread)
        val ask = main.blocking.block.value!!
        // The server-wide option is picked and the sender's address is blocked.
        main.blocking.confirmBlock(BlockInput(ask.options.first { it.scope == "server" }.scope, "address", ask.sender))
        // The mail in projectThread was sent from the user's own address, so that address is the
        // one blocked.
        said.waitFor { it.text == "Bloqueado: ${stub.settings.email}." }
        val mine = app.accounts.value.first { it.email == stub.settings.email }.id
        // The same sender writes again to the project mailbox.
        val next = stub.mailFromOutside(app, mine, "contato@loja.com.br", "Outro pedido", "Olá.")
        // next is left out, so the check finds the other thread with this subject, which must sit
        // in its account's Junk folder.
        until { stub.state.tx { threads.values.any { it.subject == "Outro pedido" && it.id != next && summary(it).folderIds == listOf(folderOf(it.id, "junk")) } } }
    }

    @Test
    fun createRenameEmptyAndDeleteAFolder() = job {
        val said = shown()
        val main = inbox()
        val acc = app.accounts.value.first { it.email == stub.settings.email }
        // Re-reads the accounts flow on every call, so renames and deletions show up once accounts
        // refresh.
        fun folder(name: String) = app.accounts.value.first { it.id == acc.id }.folders.firstOrNull { it.name == name }
        // What the folder dialog does after each command: re-reads the accounts and tells.
        val after: suspend (String) -> Unit = { app.inbox.refreshAccounts(); app.notify(it) }
        folderSaveAction(app, FolderDialog.Create(acc, null), "Clientes", true, main, after)
        until { folder("Clientes") != null }
        val made = folder("Clientes")!!
        // A folder made with this dialog is added to the extra folders kept in main.prefs.
        assertEquals(true, made.id in FolderModes.extraFolders(main.prefs))
        folderSaveAction(app, FolderDialog.Rename(acc, made, true), "Clientes VIP", true, main, after)
        // The rename is awaited through its notice; the folder lookup would only show it after the
        // refresh.
        said.waitFor { it.text == "Pasta renomeada para “Clientes VIP”." }
        val id = threadId("Boletos do mês")
        // Moving the thread in gives the folder one message to empty.
        main.actions.run(listOf(id), ThreadAction.Move, made.id)
        until { onStub(id).folderIds == listOf(made.id) && folder("Clientes VIP") != null }
        emptyFolderAction(app, folder("Clientes VIP")!!) {}
        // Emptying deletes for good: the thread is gone from the stub's threads map, not moved to
        // Trash.
        said.waitFor { it.text == "“Clientes VIP” esvaziada: 1 mensagem excluída de vez." }
        assertEquals(false, stub.state.tx { id in threads })
        folderDeleteAction(app, FolderDialog.Delete(acc, folder("Clientes VIP")!!), after)
        until { folder("Clientes VIP") == null }
        // After deletion the folder is gone from the stub as well as from the client's accounts.
        assertEquals(false, stub.state.tx { made.id in folders })
    }

    @Test
    fun createAFilterFromTheOpenMessage() = job {
        val main = inbox()
        val id = threadId("Boletos do mês")
        main.openThread(id)
        until { main.reader.value.detail?.messages?.isNotEmpty() == true }
        // Switches the active tool to Admin on its rules tab, with a draft built from the open
        // message's sender.
        main.createRuleFromOpenThread()
        assertEquals(ToolKind.Admin, main.tools.active.value)
        val target = main.tools.tabs.value.single { it.kind == ToolKind.Admin }.admin
        assertEquals(AdminTarget.RULES, target.tab)
        assertEquals(true, target.ruleDraft.toString().contains("financeiro@exemplo.com.br"))
        // The Filtros tab opens its editor on the draft; the user picks an action and creates it.
        val rule = target.ruleDraft!!.copy(actions = listOf(RuleAction("read")))
        saveRuleRequest(rule, AdminViewModel(app, scope), rule.toInput())
        // The rule's name comes from the sender, and it is the only rule on the stub.
        assertEquals(listOf("Mensagens de Financeiro"), stub.state.tx { rules.values.map { it.r.name } })
    }
}

/** What the program tells the user in its notices from now on. */
internal fun JobRig.shown(): MutableList<Notice> = CopyOnWriteArrayList<Notice>().also { seen ->
    scope.launch(start = CoroutineStart.UNDISPATCHED) { app.messages.collect { seen += it } }
}

/** Waits for the first notice that [ok] accepts. */
internal suspend fun List<Notice>.waitFor(ok: (Notice) -> Boolean): Notice {
    // Polls until a notice matches, then returns the earliest captured one that does.
    until { any(ok) }
    return first(ok)
}

/** The stub's id of the thread with this subject. */
internal fun JobRig.threadId(subject: String) = stub.state.tx { threads.values.first { it.subject == subject }.id }

/** The thread as the stub holds it now. */
internal fun JobRig.onStub(id: Long) = stub.state.tx { summary(threads.getValue(id)) }

/** The stub's folder with this special use in the thread's account. */
private fun JobRig.folderOf(id: Long, use: String) = stub.state.tx { special(threads.getValue(id).accountId, use).f.id }

/** Signs in and opens the first user's inbox, as the folder tree does. */
/** Opens the conversation as a click does and waits until it is shown and its read mark answered. */
internal suspend fun JobRig.openAndRead(main: MainViewModel, id: Long) {
    main.openThread(id)
    // The stub's unread count of zero shows that the read mark from opening reached the server.
    until { main.reader.value.detail?.thread?.id == id && !main.reader.value.loading && onStub(id).unreadCount == 0 }
    delay(300) // the server's answer to the read mark lands before the user acts on the thread
}

internal suspend fun JobRig.inbox(): MainViewModel {
    val main = signIn()
    // Waits until both of the signed-in user's accounts are loaded.
    until { app.accounts.value.size == 2 }
    val acc = app.accounts.value.first { it.email == stub.settings.email }
    main.select(folderSelection(acc, acc.folders.first { it.specialUse == "inbox" }))
    // The server's page, not only the cached rows shown while it loads.
    until { !main.list.value.loading && main.list.value.items.any { it.subject == "Boletos do mês" } }
    return main
}

/** A project mailbox with one mail from outside in it; returns the project and the thread. */
private suspend fun JobRig.projectThread(): Pair<Long, Long> {
    // Returns the project and its mailbox account.
    val (project, account) = projectWithMailbox(app)
    val mine = app.accounts.value.first { it.email == stub.settings.email }.id
    // Mail sent from the user's own account into the project's mailbox.
    stub.mailFromOutside(app, mine, "contato@loja.com.br", "Pedido 123", "Meu pedido não chegou.")
    // Refreshes the structure so that the client knows the new project mailbox.
    app.refreshStructure()
    return project to stub.state.tx { threads.values.first { it.accountId == account && it.subject == "Pedido 123" }.id }
}
