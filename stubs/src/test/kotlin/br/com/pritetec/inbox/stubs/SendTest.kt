package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.OutboxRequest
import br.com.pritetec.inbox.api.RealtimeClient
import br.com.pritetec.inbox.api.RealtimeEvent
import br.com.pritetec.inbox.api.ThreadFilter
import br.com.pritetec.inbox.platform.DesktopFileStore
import br.com.pritetec.inbox.send.SendQueue
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeout

class SendTest {
    @Test
    fun mailWithAttachmentReachesTheOtherAccountLive() = withStub { rig ->
        val d = rig.admin()
        val accounts = d.api.accounts()
        val from = accounts.first { it.email.startsWith("equipe@") }
        val to = accounts.first { it.email == rig.settings.email }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            // Quem recebe fica ouvindo o tempo real antes do envio.
            val realtime = RealtimeClient(d.api)
            val arrived = scope.async {
                realtime.events.map { it.event }.filterIsInstance<RealtimeEvent.MessageNew>()
                    .first { it.accountId == to.id && it.direction == "in" }
            }
            realtime.start(scope)
            withTimeout(5_000) { while (realtime.status.value.name != "Connected") delay(20) }

            val files = DesktopFileStore(createTempDirectory("stub-files").toString())
            val queue = SendQueue(tempDatabase(), d.api, files)
            val uuid = UUID.randomUUID().toString()
            val bytes = ByteArray(300_000) { (it % 251).toByte() }
            queue.attachBytes(uuid, bytes, "planilha.bin", "application/octet-stream")
            queue.enqueue(OutboxRequest(uuid, from.id, to = listOf(Address(null, to.email)), subject = "Relatório", html = "<p>Segue.</p>", text = "Segue."), null)
            withTimeout(10_000) { while (queue.outboxItem(uuid)?.status != "sent") { queue.runOnce(); delay(20) } }

            val event = withTimeout(5_000) { arrived.await() }
            assertEquals("Relatório", event.subject)
            val msg = d.api.thread(event.threadId).messages.last()
            assertEquals("in", msg.direction)
            val att = msg.attachments.single()
            assertEquals("planilha.bin", att.filename)
            // Baixa retomando do meio: o stub responde 206 com o resto.
            val out = ByteArrayOutputStream()
            var resumed = false
            d.api.downloadAttachment(att.id, 100_000, { resumed = it }) { out.write(it) }
            assertTrue(resumed)
            assertContentEquals(bytes.copyOfRange(100_000, bytes.size), out.toByteArray())
            // A cópia enviada fica nos Enviados da conta de origem.
            val sent = d.api.threads(ThreadFilter(folderId = from.folders.first { it.specialUse == "sent" }.id)).items
            assertTrue(sent.any { it.subject == "Relatório" && it.hasAttachments })
        } finally {
            scope.cancel()
        }
    }
}
