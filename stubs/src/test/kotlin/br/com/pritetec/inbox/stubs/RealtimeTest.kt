package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.Membership
import br.com.pritetec.inbox.api.RealtimeClient
import br.com.pritetec.inbox.api.RealtimeEvent
import br.com.pritetec.inbox.api.RealtimeStatus
import br.com.pritetec.inbox.api.ThreadFilter
import br.com.pritetec.inbox.api.UserCreate
import br.com.pritetec.inbox.api.createUser
import kotlin.test.Test
import kotlin.test.assertEquals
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

class RealtimeTest {
    @Test
    fun typingIsRelayedToTheOtherPeopleOfTheThread() = withApp { rig, app ->
        val (project, account) = projectWithMailbox(app)
        val ana = app.api.createUser(UserCreate("Ana", "ana@loja.com.br", "senha-da-ana", projects = listOf(Membership(project, "atendente"))))
        rig.mailFromOutside(app, app.api.accounts().first { it.projectId == null }.id, "contato@loja.com.br", "Dúvida", "Olá")
        val thread = app.api.threads(ThreadFilter(accountId = account)).items.single().id
        val anaDevice = rig.device().apply { login("ana@loja.com.br", "senha-da-ana") }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val anaLive = RealtimeClient(anaDevice.api)
            val typing = scope.async { anaLive.events.map { it.event }.filterIsInstance<RealtimeEvent.Typing>().first() }
            anaLive.start(scope)
            withTimeout(5_000) { while (anaLive.status.value != RealtimeStatus.Connected || app.realtime.status.value != RealtimeStatus.Connected) delay(20) }
            app.realtime.sendTyping(thread)
            val e = withTimeout(5_000) { typing.await() }
            assertEquals(thread, e.threadId)
            assertEquals(app.session.user!!.id, e.user.id)
            assertEquals(ana.id, anaDevice.api.me().id)
        } finally {
            scope.cancel()
        }
    }
}
