/*
 * Checks InboxRepository over a database in a temporary folder and a loopback server that answers
 * with the account list below. Setup loads those accounts through refreshAccounts before each
 * test, so folders 10 to 13 and their special uses are known when changes arrive. The list tests
 * seed thread lists straight into the cache per filter. They then feed ThreadChange values to
 * applyChanges and read back the cached order. The unread tests cover UnreadPrediction.deltas,
 * adjustUnread, the stored prediction seen by a second repository, and a race with an accounts
 * fetch already in flight.
 */
package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.Loopback
import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.ListGroup
import br.com.pritetec.inbox.api.ListOrder
import br.com.pritetec.inbox.api.ThreadDetail
import br.com.pritetec.inbox.api.ThreadFilter
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.json
import br.com.pritetec.inbox.TestDb
import br.com.pritetec.inbox.signedIn
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * InboxRepository over the real inbox.db and an ApiClient on a loopback server: local thread
 * changes through the cached views, and unread counts predicted before the server answers.
 */
class InboxRepositoryTest {
    @TempDir
    lateinit var dir: Path
    private val server = Loopback()
    private lateinit var local: TestDb
    private val db get() = local.db
    private lateinit var api: ApiClient
    private lateinit var inbox: InboxRepository

    /** Account 1: 10 inbox (4 unread), 11 sent, 12 trash, 13 archive. */
    private val accounts = """[{"id":1,"email":"ana@empresa.com","folders":[
        {"id":10,"path":"INBOX","name":"Entrada","special_use":"inbox","unread":4},
        {"id":11,"path":"Sent","name":"Enviados","special_use":"sent","unread":0},
        {"id":12,"path":"Trash","name":"Lixeira","special_use":"trash","unread":1},
        {"id":13,"path":"Arq","name":"Arquivo","unread":0}]}]"""

    @BeforeTest
    fun open() = runBlocking {
        server.on("GET /v1/accounts") { json(accounts) }
        local = TestDb(dir.toFile())
        api = signedIn(server)
        inbox = InboxRepository(db, api)
        // Runs before every test so applyChanges can tell inbox, sent and trash folders apart;
        // folder 99, used later, belongs to no loaded account.
        inbox.refreshAccounts()
    }

    @AfterTest
    fun close() {
        api.http.close()
        server.close()
        local.close()
    }

    /**
     * Builds a summary for account 1 whose vararg gives its folder ids; the dates are year-month
     * strings whose order matches the expected sort, and the subject is t plus the id.
     */
    private fun t(id: Long, at: String, vararg folders: Long, unread: Int = 0, status: String = "open", assigned: Long? = null) =
        ThreadSummary(id = id, accountId = 1, lastMessageAt = at, folderIds = folders.toList(),
            unreadCount = unread, status = status, assignedUserId = assigned, subject = "t$id")

    /**
     * Reads a view back from the cache only, never from the server.
     */
    private fun ids(filter: ThreadFilter) = inbox.cachedThreads(filter).map { it.id }

    @Test
    fun changedThreadLeavesViewsItNoLongerFitsAndEntersOthersAtItsSortedPlace() {
        val unified = ThreadFilter()
        val oldestFirst = ThreadFilter(folderId = 12, order = ListOrder.Oldest)
        inbox.cache.putList(unified, listOf(t(1, "2024-03", 10), t(2, "2024-01", 10)))
        inbox.cache.putList(oldestFirst, listOf(t(5, "2024-01", 12), t(6, "2024-05", 12)))

        // New mail in the inbox goes between the newer and the older thread.
        inbox.applyChanges(listOf(ThreadChange.Updated(t(3, "2024-02", 10))))
        // The default view is newest first: 2024-03, then the new 2024-02 thread, then 2024-01.
        assertEquals(listOf(1L, 3L, 2L), ids(unified))

        // Thread 1 goes to the trash: it leaves the unified view and enters the trash folder in order.
        inbox.applyChanges(listOf(ThreadChange.Updated(t(1, "2024-03", 12))))
        // Folder 12 is the trash, which the unified view leaves out. The oldest-first trash view
        // places the 2024-03 thread between 2024-01 and 2024-05.
        assertEquals(listOf(3L, 2L), ids(unified))
        assertEquals(listOf(5L, 1L, 6L), ids(oldestFirst))

        // Archived: still in its folder, out of the views.
        inbox.applyChanges(listOf(ThreadChange.Updated(t(2, "2024-01", 10, status = "archived"))))
        // Thread 2 keeps folder 10, but the archived status alone drops it from the unified view.
        assertEquals(listOf(3L), ids(unified))

        // A thread in a folder of an account not loaded yet can't be judged: it stays.
        inbox.cache.putList(unified, listOf(t(3, "2024-02", 10), t(20, "2024-01", 99, unread = 1)))
        inbox.applyChanges(listOf(ThreadChange.Updated(t(20, "2024-01", 99))))
        // Folder 99 matches no loaded account, so thread 20 is kept rather than removed, even
        // though the change clears its unread count.
        assertEquals(listOf(3L, 20L), ids(unified))

        // Grouped by account: a thread read in the first group stays inside that group.
        val byAccount = ThreadFilter(order = ListOrder(group = ListGroup.Account))
        inbox.cache.putList(byAccount, listOf(t(7, "2024-04", 10), t(8, "2024-02", 10), t(9, "2024-03", 10).copy(accountId = 2)))
        inbox.applyChanges(listOf(ThreadChange.Updated(t(8, "2024-02", 10))))
        // Rows are grouped by account first. Thread 8 (account 1, 2024-02) therefore stays ahead
        // of thread 9 (account 2, 2024-03), although it is older.
        assertEquals(listOf(7L, 8L, 9L), ids(byAccount))
    }

    @Test
    fun assignedViewFollowsTheSignedInUser() {
        val assigned = ThreadFilter(view = "assigned")
        inbox.cache.putList(assigned, listOf(t(1, "2024-01", 10, assigned = 1)))
        inbox.applyChanges(listOf(
            ThreadChange.Updated(t(2, "2024-02", 13, assigned = 1)),
            ThreadChange.Updated(t(1, "2024-01", 10, assigned = 7)),
        ))
        // Here the view follows user 1. Thread 2, assigned to 1, enters even from folder 13, while
        // thread 1, reassigned to 7, leaves.
        assertEquals(listOf(2L), ids(assigned))
    }

    @Test
    fun searchResultsOnlyRefreshTheRowsTheyHold() {
        val search = ThreadFilter(query = "boleto")
        inbox.cache.putList(search, listOf(t(1, "2024-01", 10)))
        inbox.applyChanges(listOf(
            ThreadChange.Updated(t(1, "2024-01", 12).copy(subject = "novo")),
            ThreadChange.Updated(t(2, "2024-02", 10)),
        ))
        // Search results are not re-filtered. Thread 1 stays despite moving to the trash and takes
        // its new subject, and thread 2, which the results never held, is not added.
        assertEquals(listOf("novo"), inbox.cachedThreads(search).map { it.subject })
    }

    @Test
    fun removedThreadLeavesEveryViewAndItsDetailWhileAnUpdatedOneRefreshesItsDetail() {
        inbox.cache.putList(ThreadFilter(), listOf(t(1, "2024-02", 10), t(2, "2024-01", 10)))
        inbox.cache.putList(ThreadFilter(folderId = 13), listOf(t(1, "2024-02", 10, 13)))
        inbox.cache.putDetail(ThreadDetail(t(1, "2024-02", 10)))
        inbox.cache.putDetail(ThreadDetail(t(2, "2024-01", 10)))

        // Removed(1) clears thread 1 from both lists and drops its detail, while the update
        // rewrites thread 2's stored detail with 3 unread.
        inbox.applyChanges(listOf(ThreadChange.Removed(1), ThreadChange.Updated(t(2, "2024-01", 10, unread = 3))))
        assertEquals(listOf(2L), ids(ThreadFilter()))
        assertEquals(emptyList(), ids(ThreadFilter(folderId = 13)))
        assertNull(inbox.cachedDetail(1))
        assertEquals(3, inbox.cachedDetail(2)?.thread?.unreadCount)
    }

    @Test
    fun predictedUnreadCountsSkipOwnMailAndNeverGoBelowZero() {
        val before = listOf(t(1, "x", 10, 11, unread = 3), t(2, "x", 12, unread = 2))
        val after = listOf(t(1, "x", 10, 11, unread = 0), null)
        val deltas = UnreadPrediction.deltas(before, after, inbox.folderIndex())
        // Thread 1, in folders 10 and 11, goes from 3 unread to 0, and thread 2, in folder 12,
        // disappears with its 2. Folder 11 is the sent folder, so it gets no delta.
        assertEquals(mapOf(10L to -3, 12L to -2), deltas)
        inbox.adjustUnread(deltas)
        val folders = inbox.accounts.value.single().folders.associate { it.id to it.unread }
        // Applied to the loaded counts: inbox 4 − 3 = 1, and trash 1 − 2 stops at 0 instead of −1.
        assertEquals(mapOf(10L to 1, 11L to 0, 12L to 0, 13L to 0), folders)
        assertEquals(1, inbox.unreadInboxCount())
        // The prediction is stored: the next start paints it before any network call.
        assertEquals(1, InboxRepository(db, api).unreadInboxCount())
    }

    @Test
    fun aPredictionWinsOverAnAccountsResponseThatWasAlreadyOnItsWay() = runBlocking {
        // asked signals that the handler was reached, and release holds its response until the
        // prediction has been applied.
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        server.on("GET /v1/accounts") {
            asked.countDown()
            release.await(5, TimeUnit.SECONDS)
            json(accounts)
        }
        val fetch = launch(Dispatchers.IO) { inbox.refreshAccounts() }
        assertTrue(asked.await(5, TimeUnit.SECONDS))
        // Applied while the older response, with inbox unread 4, is held. After that response
        // lands, the count stays at 4 − 4 = 0 instead of going back to 4.
        inbox.adjustUnread(mapOf(10L to -4))
        release.countDown()
        fetch.join()
        assertEquals(0, inbox.unreadInboxCount())
    }
}
