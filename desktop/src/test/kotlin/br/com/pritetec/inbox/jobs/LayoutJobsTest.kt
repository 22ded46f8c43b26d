package br.com.pritetec.inbox.jobs

import androidx.compose.foundation.lazy.LazyListState
import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.Folder
import br.com.pritetec.inbox.api.ListGroup
import br.com.pritetec.inbox.api.ListOrder
import br.com.pritetec.inbox.api.RealtimeStatus
import br.com.pritetec.inbox.api.SortField
import br.com.pritetec.inbox.data.AccountMove
import br.com.pritetec.inbox.data.DevicePrefs
import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.stubs.FolderRec
import br.com.pritetec.inbox.stubs.StubState
import br.com.pritetec.inbox.stubs.projectWithMailbox
import br.com.pritetec.inbox.ui.LoginViewModel
import br.com.pritetec.inbox.ui.main.MainSpace
import br.com.pritetec.inbox.ui.main.MainViewModel
import br.com.pritetec.inbox.ui.main.NewThreadsAbove
import br.com.pritetec.inbox.ui.main.Selection
import br.com.pritetec.inbox.ui.main.ThreadStamp
import br.com.pritetec.inbox.ui.main.ToolKind
import br.com.pritetec.inbox.ui.main.accountRuns
import br.com.pritetec.inbox.ui.main.folderSelection
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Jobs 12–19: the main window, its columns, list, tabs and connection badge. */
class LayoutJobsTest {
    @Test
    fun aUserWithoutMailboxesGetsTheEmptyShellAndAdministration() = job {
        stub.state.tx { addUser("Bia", "bia@exemplo.com.br", "senha123", superadmin = false) }
        val login = LoginViewModel(app, platform, scope)
        login.update { copy(serverUrl = stub.url, email = "bia@exemplo.com.br", password = "senha123") }
        login.submit()
        until { app.session.user != null }
        val main = MainViewModel(app, platform, scope)
        // MainLayout: loaded and no account → "Nenhuma caixa de e-mail ainda", and Administration opens.
        until { app.inbox.accountsLoaded.value }
        assertTrue(app.accounts.value.isEmpty())
        main.openTool(ToolKind.Admin)
        assertEquals(ToolKind.Admin, main.tools.active.value)
        assertNull(main.composer.value)
    }

    @Test
    fun choosingAFolderOrASpaceListsThatMailbox() = job {
        val main = ready()
        until { app.accounts.value.size == 2 }
        val team = app.accounts.value.first { it.email.startsWith("equipe@") }
        main.select(folderSelection(team, team.folders.first { it.specialUse == "inbox" }))
        until { main.list.value.items.map { it.subject } == listOf("Novidades da semana") }
        // A project's mailbox puts a "Projetos" space beside "Pessoal"; switching takes the list to its inbox.
        val (_, shop) = projectWithMailbox(app)
        until { app.accounts.value.size == 3 }
        main.space.select(MainSpace.Projects)
        until { (main.list.value.selection as? Selection.Folder)?.accountId == shop }
        // Moving an account up is kept in the prefs as the account order.
        val me = app.accounts.value.first { it.email == stub.settings.email }
        app.moveAccount(listOf(listOf(me.id, team.id)), team.id, AccountMove.Up)
        until { app.prefs.accountOrder() == listOf(team.id, me.id) }
    }

    @Test
    fun theListSortsGroupsPagesAndMarksNewThreadsAbove() = job {
        val main = ready()
        until { main.list.value.items.size == 4 }
        main.lists.setOrder(ListOrder(SortField.Subject, descending = false))
        until { !main.list.value.loading && main.list.value.items.first().subject == "Boas-vindas ao WeS Inbox" }
        main.lists.setOrder(ListOrder(group = ListGroup.Account))
        until { !main.list.value.loading && accountRuns(main.list.value.items, true).size == 2 }
        main.lists.setOrder(ListOrder.newest)
        // More than a page: the first 50 come with a cursor, "Carregar mais" brings the rest.
        stub.state.tx { repeat(50) { arrive("Aviso $it") } }
        main.refresh()
        until { main.list.value.items.size == 50 && main.list.value.nextCursor != null }
        // As ListPaging does at the list's end: load the next page whenever there is a cursor.
        until { main.lists.loadMore(); main.list.value.items.size == 54 && main.list.value.nextCursor == null }
        // A thread arriving while the list is scrolled away is marked above.
        val above = NewThreadsAbove()
        val scrolled = LazyListState(firstVisibleItemIndex = 10)
        above.onItems(main.list.value.items.map { ThreadStamp(it.id, it.lastMessageAt) }, "unified", scrolled)
        val id = stub.state.tx { arrive("Chegou agora") }
        until { main.list.value.items.first().id == id }
        above.onItems(main.list.value.items.map { ThreadStamp(it.id, it.lastMessageAt) }, "unified", scrolled)
        assertEquals(setOf(id), above.ids)
    }

    @Test
    fun loadingOlderMailReachesTheStartOfTheBox() = job {
        val main = ready()
        until { app.accounts.value.size == 2 }
        val me = app.accounts.value.first { it.email == stub.settings.email }
        main.select(folderSelection(me, me.folders.first { it.specialUse == "inbox" }))
        until { !main.list.value.loading && main.list.value.items.size == 3 }
        assertTrue(main.history.canLoadOlder(main.list.value))
        main.history.loadOlder()
        until { main.history.atStart(main.list.value) }
        assertNull(main.history.list.value)
        // The per-thread history: the server already holds the whole conversation.
        main.history.loadThreadHistory(main.list.value.items.first().id)
        until { main.history.thread.value?.running == false }
        assertEquals("A conversa já está completa", main.history.thread.value?.text)
    }

    @Test
    fun refreshBringsWhatChangedOnTheServer() = job {
        val main = ready()
        until { main.list.value.items.size == 4 }
        // Changed on the server without telling anyone: only a refresh (F5) shows it.
        val me = app.accounts.value.first { it.email == stub.settings.email }
        stub.state.tx {
            threads.values.first { it.subject == "Boletos do mês" }.status = "answered"
            val id = newId()
            folders[id] = FolderRec(Folder(id, "Clientes", "Clientes", editable = true), me.id)
        }
        main.refresh()
        until { main.list.value.items.firstOrNull { it.subject == "Boletos do mês" }?.status == "answered" }
        until { app.accounts.value.firstOrNull { it.id == me.id }?.folders?.any { it.name == "Clientes" } == true }
    }

    @Test
    fun theSidePanelAndEachAreasFontSizeAreKeptForTheUser() = job {
        val main = ready()
        val open = app.device.settings.value.sidePanelOpen
        main.toggleRightPanel() // Ctrl+J
        assertEquals(!open, app.device.settings.value.sidePanelOpen)
        main.screen.focusArea(FontArea.List) // Ctrl+2
        main.screen.stepFont(2) // Ctrl+= twice
        main.screen.focusArea(FontArea.Content)
        main.screen.stepFont(-1) // Ctrl+-
        assertEquals(120, app.device.settings.value.fontScale(FontArea.List))
        assertEquals(90, app.device.settings.value.fontScale(FontArea.Content))
        main.screen.resetFont() // Ctrl+0 on the focused area only
        assertEquals(100, app.device.settings.value.fontScale(FontArea.Content))
        app.prefs.flush()
        until { stub.state.tx { users.values.first().prefs.containsKey(DevicePrefs.KEY) } }
    }

    @Test
    fun toolTabsCycleCloseAndReopenOnTheNextStart() = job {
        val main = ready()
        main.openTool(ToolKind.Help)
        main.openTool(ToolKind.Outbox)
        main.cycleTab(-1) // Ctrl+Shift+Tab
        assertEquals(ToolKind.Help, main.tools.active.value)
        assertTrue(main.closeActiveTab()) // Ctrl+W
        assertEquals(listOf(ToolKind.Outbox), main.tools.tabs.value.map { it.kind })
        assertFalse(main.closeActiveTab())
        // The next start on this device reopens what was open, without taking the focus.
        val next = MainViewModel(app, platform, scope)
        assertEquals(listOf(ToolKind.Outbox), next.tools.tabs.value.map { it.kind })
        assertNull(next.tools.active.value)
    }

    @Test
    fun theConnectionBadgeFollowsTheRealtimeLink() = job {
        ready()
        until { app.realtime.status.value == RealtimeStatus.Connected }
        stub.close()
        until { app.realtime.status.value != RealtimeStatus.Connected }
    }
}

/** Signs in and waits for the session's start (prefs and the mailboxes), as the main screen shows it. */
internal suspend fun JobRig.ready(): MainViewModel = signIn().also { until { app.inbox.accountsLoaded.value } }

/** Mail from outside arriving in the first user's own mailbox; returns its thread id. */
internal fun StubState.arrive(
    subject: String, text: String = "Olá.", html: String? = null,
    cc: List<Address> = emptyList(), files: List<Triple<String, String, ByteArray>> = emptyList(),
): Long {
    val me = accounts.values.first { it.s.email == settings.email }
    return deliver(
        me, Address("Cliente", "cliente@fora.com.br"), listOf(Address(null, me.s.email)), cc, subject, text, html, files,
        "<${java.util.UUID.randomUUID()}@fora.com.br>", null, emptyList(),
    ).threadId
}
