package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.DraftPut
import br.com.pritetec.inbox.api.FolderInput
import br.com.pritetec.inbox.api.LabelChange
import br.com.pritetec.inbox.api.LabelInput
import br.com.pritetec.inbox.api.RealtimeClient
import br.com.pritetec.inbox.api.RealtimeEvent
import br.com.pritetec.inbox.api.ThreadAction
import br.com.pritetec.inbox.api.ThreadFilter
import br.com.pritetec.inbox.api.ThreadPatch
import br.com.pritetec.inbox.api.changeMessageLabels
import br.com.pritetec.inbox.api.createFolder
import br.com.pritetec.inbox.api.createLabel
import br.com.pritetec.inbox.api.deleteFolder
import br.com.pritetec.inbox.api.emptyFolder
import br.com.pritetec.inbox.api.eventsAfter
import br.com.pritetec.inbox.api.labels
import br.com.pritetec.inbox.api.loadOlder
import br.com.pritetec.inbox.api.rawHeaders
import br.com.pritetec.inbox.api.searchServer
import br.com.pritetec.inbox.api.translateMessage
import br.com.pritetec.inbox.api.updateFolder
import br.com.pritetec.inbox.api.ServerSearchInput
import br.com.pritetec.inbox.data.InboxRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class MailTest {
    @Test
    fun structureAndThreadPages() = withStub { rig ->
        val d = rig.admin()
        val inbox = InboxRepository(tempDatabase(), d.api)
        assertEquals(emptyList(), inbox.refreshStructure())
        assertEquals(4, inbox.unreadInboxCount())
        val first = inbox.loadThreads(ThreadFilter(limit = 3))
        assertEquals(3, first.items.size)
        val rest = inbox.loadThreads(ThreadFilter(limit = 3), first.nextCursor)
        assertEquals(1, rest.items.size)
        assertNull(rest.nextCursor)
        assertEquals(first.items, inbox.cachedThreads(ThreadFilter(limit = 3)))
        val found = d.api.threads(ThreadFilter(query = "boletos")).items.single()
        assertTrue(found.hasAttachments)
    }

    @Test
    fun readArchiveTrashAndRestore() = withStub { rig ->
        val d = rig.admin()
        val inbox = InboxRepository(tempDatabase(), d.api)
        val t = d.api.threads(ThreadFilter()).items.first()
        assertEquals(0, inbox.patchThread(t.id, ThreadPatch(read = true)).unreadCount)
        assertEquals(3, d.api.accounts().sumOf { a -> a.folders.filter { it.specialUse == "inbox" }.sumOf { it.unread } })
        assertEquals(listOf(t.id), inbox.bulk(listOf(t.id), ThreadAction.Trash).done)
        assertTrue(d.api.threads(ThreadFilter()).items.none { it.id == t.id })
        inbox.bulk(listOf(t.id), ThreadAction.Restore)
        assertTrue(d.api.threads(ThreadFilter()).items.any { it.id == t.id })
        assertEquals("archived", inbox.patchThread(t.id, ThreadPatch(status = "archived")).status)
        assertTrue(d.api.threads(ThreadFilter()).items.none { it.id == t.id })
        assertEquals(listOf(t.id), d.api.threads(ThreadFilter(view = "all", status = "archived")).items.map { it.id })
        assertEquals(1, inbox.bulk(listOf(t.id, 999_999), ThreadAction.Read).failed.size)
    }

    @Test
    fun labelsOnMessages() = withStub { rig ->
        val d = rig.admin()
        val account = d.api.accounts().first()
        val label = d.api.createLabel(LabelInput("account", "Urgente", "#ff0000", accountId = account.id))
        assertEquals(listOf(label.id), d.api.labels().map { it.id })
        val t = d.api.threads(ThreadFilter()).items.first()
        val msg = d.api.thread(t.id).messages.first()
        assertEquals(listOf(label.id), d.api.changeMessageLabels(msg.id, LabelChange(add = listOf(label.id))).labelIds)
        assertEquals(listOf(t.id), d.api.threads(ThreadFilter(labelId = label.id)).items.map { it.id })
    }

    @Test
    fun foldersCreateRenameEmptyAndDelete() = withStub { rig ->
        val d = rig.admin()
        val account = d.api.accounts().first()
        val folder = d.api.createFolder(account.id, FolderInput("Clientes"))
        assertEquals("Clientes", folder.path)
        assertEquals("Clientes/2025", d.api.createFolder(account.id, FolderInput("2025", folder.id)).path)
        assertEquals("Parceiros", d.api.updateFolder(folder.id, FolderInput("Parceiros")).path)
        assertTrue(d.api.accounts().first().folders.any { it.path == "Parceiros/2025" })
        val t = d.api.threads(ThreadFilter()).items.first()
        InboxRepository(tempDatabase(), d.api).bulk(listOf(t.id), ThreadAction.Move, folder.id)
        assertEquals(listOf(t.id), d.api.threads(ThreadFilter(folderId = folder.id)).items.map { it.id })
        assertEquals(0, d.api.loadOlder(folder.id).imported)
        assertEquals(1, d.api.emptyFolder(folder.id).threads)
        assertEquals(409, assertFailsWith<ApiException> { d.api.deleteFolder(folder.id) }.status)
        assertTrue(d.api.searchServer(ServerSearchInput(q = "proposta")).threadIds.isNotEmpty())
    }

    @Test
    fun draftsRoundTrip() = withStub { rig ->
        val d = rig.admin()
        val payload = buildJsonObject { put("subject", JsonPrimitive("Rascunho")) }
        val saved = d.api.putDraft("u-1", DraftPut(null, null, payload))
        assertEquals(payload, saved.payload)
        assertEquals(listOf("u-1"), d.api.drafts().map { it.clientUuid })
        d.api.deleteDraft("u-1")
        d.api.deleteDraft("u-1") // 404 conta como apagado
        assertEquals(emptyList(), d.api.drafts())
    }

    @Test
    fun translationAndRawHeaders() = withStub { rig ->
        val d = rig.admin()
        val msg = d.api.thread(d.api.threads(ThreadFilter(query = "proposta")).items.single().id).messages.single()
        val tr = d.api.translateMessage(msg.id, "en")
        assertEquals("[en] ${msg.subject}", tr.subject)
        assertTrue(tr.bodyText!!.contains("[en] Pode revisar a proposta"))
        assertNotNull(tr.usage)
        assertTrue(d.api.rawHeaders(msg.id).headers.contains("Subject: ${msg.subject}"))
    }

    @Test
    fun eventsAreKeptForCatchUp() = withStub { rig ->
        val d = rig.admin()
        val start = d.api.eventsAfter(0).lastId
        val t = d.api.threads(ThreadFilter()).items.first()
        d.api.patchThread(t.id, ThreadPatch(read = true))
        val batch = d.api.eventsAfter(start)
        val updated = batch.events.map { it.event }.filterIsInstance<RealtimeEvent.ThreadUpdated>().single()
        assertEquals(0, updated.thread!!.unreadCount)
        assertTrue(d.api.eventsAfter(batch.lastId + 1_000).reset)
    }

    @Test
    fun expiredTokenClosesTheSocketAndTheClientReconnects() = withStub(accessTtlSeconds = 1) { rig ->
        val d = rig.admin()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val realtime = RealtimeClient(d.api)
            realtime.start(scope)
            withTimeout(8_000) { while (realtime.connections < 2) delay(50) }
        } finally {
            scope.cancel()
        }
    }
}
