/*
 * Runs the signed-in app's background work end to end against the stub server in this JVM. Each
 * test gets a fresh rig from job, signs in through online or signIn, and then changes something on
 * the stub side: mail from outside, a prefs patch, a sign-up, an agent command or a second stub
 * with a newer version. It then polls with until until the app's state flows show the change. The
 * helpers mine and team at the end tell the two seeded mailboxes apart by the stub's sign-in
 * email, so they need the accounts loaded, which online waits for.
 */
package br.com.pritetec.inbox.jobs

import br.com.pritetec.inbox.AppInfo
import br.com.pritetec.inbox.api.AvatarOwner
import br.com.pritetec.inbox.api.RealtimeEvent
import br.com.pritetec.inbox.app.Notice
import br.com.pritetec.inbox.data.AdminRepository
import br.com.pritetec.inbox.data.IconImages
import br.com.pritetec.inbox.stubs.StubSettings
import br.com.pritetec.inbox.stubs.mailFromOutside
import br.com.pritetec.inbox.stubs.startStub
import br.com.pritetec.inbox.ui.LoginViewModel
import br.com.pritetec.inbox.ui.main.MainViewModel
import br.com.pritetec.inbox.ui.main.NewMailToast
import br.com.pritetec.inbox.ui.main.Selection
import br.com.pritetec.inbox.ui.main.ToolKind
import br.com.pritetec.inbox.ui.main.UpdateUi
import br.com.pritetec.inbox.ui.main.folderSelection
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.ByteArrayInputStream
import java.io.File
import java.net.ServerSocket
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/** Jobs 84–91: what runs behind the screens while the user is signed in. */
class BackgroundJobsTest {
    @Test
    fun mailThatArrivedWhileOfflineShowsAfterTheReconnectWithoutANotice() = job {
        val main = online()
        main.select(Selection.View("unified"))
        until { !main.list.value.loading && main.list.value.items.isNotEmpty() }
        // The event cursor must be set before it is recorded, or the later comparison with the
        // mark would have nothing to compare.
        until { app.eventSync.lastId != null }
        val mark = app.eventSync.lastId!!
        // With realtime stopped, the mail sent next reaches the stub while the app is offline.
        app.realtime.stop()
        stub.mailFromOutside(app, team().id, mine().email, "Enquanto fora", "oi")
        app.realtime.start(scope)
        until { main.list.value.items.any { it.subject == "Enquanto fora" } }
        // The cursor moving past the mark shows that the events missed offline were taken in after
        // the reconnect.
        until { app.eventSync.lastId!! > mark }
        // notices holds (title, body) pairs from the rig's Notifier, so a catch-up that raised a
        // tray notice would show its subject here.
        assertTrue(notices.none { it.second == "Enquanto fora" })
    }

    @Test
    fun newMailRaisesTheTrayNoticeAndTheToastOpensTheOtherInbox() = job {
        val main = online()
        main.select(folderSelection(mine(), mine().folders.first { it.specialUse == "inbox" }))
        val arrived = mutableListOf<RealtimeEvent.MessageNew>()
        val toasts = mutableListOf<Notice>()
        // Both collectors start before the mail is sent, so the events it causes are caught.
        scope.launch { app.newMail.collect { arrived += it } }
        scope.launch { app.messages.collect { toasts += it } }
        stub.mailFromOutside(app, mine().id, team().email, "Na outra caixa", "oi")
        until { notices.any { it.second == "Na outra caixa" } }
        // Only the incoming event is used; the filter on direction leaves out any other event with
        // this subject.
        val e = arrived.first { it.subject == "Na outra caixa" && it.direction == "in" }
        assertTrue(NewMailToast.wanted(main, e))
        // A map with one folder and a count of 1 gives the singular text awaited next.
        NewMailToast.show(main, mapOf(e.folderId!! to 1))
        until { toasts.any { it.text == "1 e-mail novo em Entrada" } }
        // Running the toast's action should move the list to the event's folder, which the cast to
        // Selection.Folder checks.
        toasts.first { it.text == "1 e-mail novo em Entrada" }.action!!.run()
        assertEquals(e.folderId, (main.list.value.selection as Selection.Folder).folderId)
    }

    @Test
    fun unreadThreadsOfTheListArePrefetchedForReading() = job {
        val main = signIn()
        main.select(Selection.View("unified"))
        until { !main.list.value.loading && main.list.value.items.isNotEmpty() }
        val unread = main.list.value.items.filter { it.unreadCount > 0 }.map { it.id }
        assertTrue(unread.isNotEmpty())
        // The thread ids are never opened; needsFetch turning false for all of them means they
        // were fetched in the background.
        until { unread.none { app.details.needsFetch(it) } }
    }

    @Test
    fun aPreferenceChangedOnAnotherDeviceArrivesHere() = job {
        online()
        // The patch goes through the stub's admin API, not through this app, much as a change from
        // another device would.
        stub.admin().api.patchPrefs(JsonObject(mapOf("notifications_paused" to JsonPrimitive(true))))
        // The key is per user id and its value is compared as a raw JSON string, so it must hold
        // exactly this one field.
        until { app.kv.get("ui_prefs:${app.session.user!!.id}") == """{"notifications_paused":true}""" }
        assertTrue(app.prefs.bool("notifications_paused", false))
    }

    @Test
    fun aSignUpRequestAndABlockedMailboxShowAsAdminAlerts() = job {
        online()
        // This post carries no bearer token, unlike the agent command below.
        app.api.http.post("${stub.url}/v1/registrations") {
            contentType(ContentType.Application.Json)
            setBody("""{"slug":"loja","name":"Loja","mailbox_email":"contato@loja.com.br"}""")
        }
        until { app.alerts.registrations.value.map { it.slug } == listOf("loja") }
        val blocked = mine()
        // The account is changed to auth_blocked and the event is sent to its audience in one
        // transaction, so the app gets both together.
        stub.state.tx {
            val a = accounts.getValue(blocked.id)
            a.s = a.s.copy(syncState = "auth_blocked")
            emit("account.auth_blocked", audienceOf(a)) { put("account_id", blocked.id); put("email", blocked.email); put("message", "Senha recusada") }
        }
        until { app.alerts.blockedAccounts.value.map { it.accountId } == listOf(blocked.id) }
    }

    @Test
    fun aConnectedAgentOpensAScreenOfTheApp() = job {
        val main = online()
        // connectAgent gives the agent id used in the UI command path.
        val agent = connectAgent()
        app.api.http.post("${stub.url}/v1/agents/$agent/ui") {
            bearerAuth(app.session.accessToken!!)
            contentType(ContentType.Application.Json)
            setBody("""{"cmd":"navigate","args":{"address":"aparencia"}}""")
        }
        until { main.tools.active.value == ToolKind.Appearance }
        // single() holds only when the stub recorded exactly one UI command, and ok means the app
        // reported success back.
        until { stub.state.tx { uiCommands.values.single().result }?.ok == true }
    }

    @Test
    fun aNewerVersionIsOfferedAndItsUnsignedInstallerIsRefused() = job {
        // Binding port 0 on loopback gets a free port, which is released before the second stub
        // takes it.
        val port = ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        // A versionCode one above AppInfo.VERSION_CODE is what makes this stub's version count as
        // newer.
        val newer = startStub(StubSettings(port = port, version = "0.5.13", versionCode = AppInfo.VERSION_CODE + 1))
        try {
            val login = LoginViewModel(app, platform, scope)
            // The login targets the second stub but reuses the first stub's credentials.
            login.update { copy(serverUrl = "http://127.0.0.1:$port", email = stub.settings.email, password = stub.settings.password) }
            login.submit()
            until { app.session.user != null }
            val main = MainViewModel(app, platform, scope)
            UpdateUi.checkNow(main, scope)
            until { main.updates.available.value != null }
            val update = main.updates.available.value!!
            assertEquals("0.5.13", update.version)
            val installer = platform.appInstaller!!
            val path = installer.downloadPath(update.version)
            val refused = assertFailsWith<IllegalStateException> {
                // The download receives the installer's write, sha256 and verifySignature
                // functions. It has to fail with IllegalStateException, and the message is checked
                // next.
                main.updates.download(update.installer!!, path, { b, first -> installer.write(path, b, first) }, installer::sha256, installer::verifySignature)
            }
            assertEquals("Esta versão não veio com a assinatura da WeS; o app não instala sozinho.", refused.message)
            // The refused download must leave no file at the download path.
            assertFalse(File(path).exists())
        } finally {
            // The second stub is stopped in finally so a failed assertion does not leave it
            // running.
            newer.first.stop(100, 1000)
        }
    }

    @Test
    fun anAccountIconIsFetchedOnceAndKeptInTheLocalStore() = job {
        signIn()
        until { app.accounts.value.size == 2 }
        AdminRepository(app).fetchAccountIcon(mine().id)
        // The accounts are refreshed so that mine() carries the iconImageHash set by the icon
        // fetch.
        app.inbox.refreshAccounts()
        val hash = mine().iconImageHash!!
        val owner = AvatarOwner.Account(mine().id)
        app.iconImages.request(owner, hash)
        until { app.iconImages.bytes.value[hash] != null }
        val bytes = app.iconImages.bytes.value.getValue(hash)
        // Decoding with ImageIO shows the bytes are an image, not just any response.
        assertNotNull(ImageIO.read(ByteArrayInputStream(bytes)))
        // This second IconImages shares the kv store, and its fetcher throws, so the bytes can
        // come only from the local store.
        val nextRun = IconImages(app.kv, scope) { _, _ -> error("baixou de novo") }
        nextRun.request(owner, hash)
        until { nextRun.bytes.value[hash]?.contentEquals(bytes) == true }
    }
}

/** Entra e espera o canal ao vivo e as duas caixas do usuário. */
private suspend fun JobRig.online(): MainViewModel {
    val main = signIn()
    // Two accounts are the user's own mailbox and the team one.
    until { app.accounts.value.size == 2 }
    return main
}

private fun JobRig.mine() = app.inbox.accounts.value.first { it.email == stub.settings.email }
/**
 * team takes the first account whose email differs from the sign-in email; if there are more than
 * two accounts, it is just the first of them.
 */
private fun JobRig.team() = app.inbox.accounts.value.first { it.email != stub.settings.email }
