/*
 * Tests the personal settings and help flows end to end: each test runs inside job, starts with
 * signIn, drives the app through its API, prefs and key handlers, and then checks the result in
 * two places. It reads the app's own state, and it reads the stub server's stored state through
 * stub.state.tx. Conditions that are waited for rather than asserted at once go through until. The
 * helper connectAgent registers an agent by raw HTTP and returns its id, and keyDown builds the
 * key events that handleShortcut receives.
 */
package br.com.pritetec.inbox.jobs

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import br.com.pritetec.inbox.api.AgentPatch
import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.ProjectPatch
import br.com.pritetec.inbox.api.agentActions
import br.com.pritetec.inbox.api.agents
import br.com.pritetec.inbox.api.changePassword
import br.com.pritetec.inbox.api.devices
import br.com.pritetec.inbox.api.patchAgent
import br.com.pritetec.inbox.api.revokeAgent
import br.com.pritetec.inbox.api.revokeDevice
import br.com.pritetec.inbox.data.AdminRepository
import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.data.NotifyAccounts
import br.com.pritetec.inbox.shortcuts.KeyChord
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.ShortcutBridge
import br.com.pritetec.inbox.stubs.mailFromOutside
import br.com.pritetec.inbox.stubs.projectWithMailbox
import br.com.pritetec.inbox.ui.MyAccount
import br.com.pritetec.inbox.ui.main.ToolKind
import br.com.pritetec.inbox.ui.main.handleShortcut
import br.com.pritetec.inbox.ui.newPasswordProblem
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** Jobs 77–83: the personal settings and the help, as the avatar and ☰ menus open them. */
class SettingsJobsTest {
    /**
     * The signature template uses {nome} and {cargo}, so the preview for "Ana Souza" and
     * "Atendimento" must contain "Ana Souza · Atendimento".
     */
    @Test
    fun savingNameAndJobTitleUpdatesTheProfileAndTheSignaturePreview() = job {
        signIn()
        val (projectId, _) = projectWithMailbox(app)
        AdminRepository(app).patchProject(projectId, ProjectPatch(signatureTemplate = "{nome} · {cargo}"))
        // This refresh makes the project read from app.inbox.projects below carry the template
        // just saved.
        app.refreshStructure()
        app.api.patchMe(MyAccount.patch(app.session.user, "Ana Souza", "Atendimento")!!)
        assertEquals("Atendimento", stub.state.tx { users.values.first().jobTitle })
        // The same name and title are expected to give null, which holds only if the session user
        // already reflects the save.
        assertEquals(null, MyAccount.patch(app.session.user, "Ana Souza", "Atendimento"))
        val project = app.inbox.projects.value.single { it.id == projectId }
        val preview = MyAccount.preview(project, app.accounts.value, app.session.user, "Ana Souza", "Atendimento")
        assertTrue("Ana Souza · Atendimento" in preview.text, preview.text)
    }

    /**
     * Unchecking the team mailbox must keep it out of the stored notify_accounts list and silence
     * its mail, while the user's own mailbox still notifies.
     */
    @Test
    fun uncheckingAMailboxInNotificationsSilencesItsNewMail() = job {
        signIn()
        // The test waits until both the user's own mailbox and the team mailbox are loaded.
        until { app.accounts.value.size == 2 }
        val mine = app.accounts.value.first { it.email == stub.settings.email }
        val team = app.accounts.value.first { it != mine }
        // With the ids [mine, team] and team unchecked, the stored list becomes "[mine]", as the
        // next check expects.
        NotifyAccounts.set(app.prefs, app.accounts.value.map { it.id }, listOf(team.id), false)
        // The flush sends the prefs to the server before the stub's stored value is read.
        app.prefs.flush()
        assertEquals("[${mine.id}]", stub.state.tx { users.values.first().prefs["notify_accounts"].toString() })
        stub.mailFromOutside(app, mine.id, team.email, "Para a equipe", "oi")
        stub.mailFromOutside(app, team.id, mine.email, "Para mim", "oi")
        // The test waits for the allowed notice before checking that the other one is absent, so
        // the absence check runs after notices had time to appear.
        until { notices.any { it.second == "Para mim" } }
        assertTrue(notices.none { it.second == "Para a equipe" })
    }

    /**
     * The app session plus the two stub.admin() sessions give three devices. A wrong password is
     * refused, and changing the password leaves only the current device.
     */
    @Test
    fun revokingAnotherDeviceAsksThePasswordAndAPasswordChangeDisconnectsTheRest() = job {
        signIn()
        val phone = stub.admin()
        val tablet = stub.admin()
        assertEquals(3, app.api.devices().size)
        // "errada" is not the account password, so revoking must fail with this message.
        val wrong = assertFailsWith<ApiException> { app.api.revokeDevice(phone.session.deviceId!!, "errada") }
        assertEquals("Senha incorreta.", wrong.message)
        app.api.revokeDevice(phone.session.deviceId!!, stub.settings.password)
        assertEquals(setOf(app.session.deviceId, tablet.session.deviceId), app.api.devices().map { it.id }.toSet())
        // "curta" has 5 characters, which is under the minimum of 10.
        assertEquals("A senha nova precisa ter pelo menos 10 caracteres.", newPasswordProblem("curta", "curta"))
        app.api.changePassword(stub.settings.password, "senha-nova-123")
        // A single entry flagged current means every other device, the tablet included, was
        // disconnected.
        assertEquals(listOf(true), app.api.devices().map { it.current })
        // The tablet's old session must no longer be accepted.
        assertFailsWith<Exception> { tablet.api.me() }
    }

    @Test
    fun pausingAndDisconnectingAConnectedAgent() = job {
        signIn()
        val id = connectAgent()
        app.api.patchAgent(id, AgentPatch(paused = true))
        assertTrue(app.api.agents().single().paused)
        // Pausing a newly connected agent is expected to record no action.
        assertTrue(app.api.agentActions(id).items.isEmpty())
        app.api.revokeAgent(id)
        assertTrue(app.api.agents().isEmpty())
    }

    /**
     * Ctrl+T must be handled and must flip the theme. One font step up on the List area must land
     * on 110, and both values must be saved in the "look" pref.
     */
    @Test
    fun ctrlTTogglesTheThemeAndTheFontSizeIsKeptInTheAccount() = job {
        val main = signIn()
        val before = app.device.settings.value.theme
        assertTrue(handleShortcut(main, keyDown(Key.T, ctrl = true)))
        val after = app.device.settings.value.theme
        assertNotEquals(before, after)
        app.device.stepFontScale(FontArea.List, +1)
        app.prefs.flush()
        val look = stub.state.tx { users.values.first().prefs["look"].toString() }
        // The whole JSON is passed as the failure message so that a mismatch shows what was
        // stored.
        assertTrue("\"${after.name}\"" in look && "\"List\":110" in look, look)
    }

    @Test
    fun aRecordedShortcutIsStoredInThePrefsAndRunsUntilItIsReset() = job {
        val main = signIn()
        // A bare letter with no modifier is expected to be refused as a shortcut.
        assertFalse(KeyChord.parse("M")!!.usable)
        val altM = KeyChord.parse("alt+M")!!
        val map = app.shortcuts.map.value
        // Alt+M is appended to the existing chords, so ctrl+N stays first in the stored list.
        app.shortcuts.save(map.with(ShortcutAction.NewMessage, map.chords(ShortcutAction.NewMessage) + altM))
        until { ShortcutBridge.actionFor(altM) == ShortcutAction.NewMessage }
        assertTrue(handleShortcut(main, keyDown(Key.M, alt = true)))
        until { main.composer.value != null }
        app.prefs.flush()
        // The stored pref holds only the changed action, with the default ctrl+N kept before the
        // recorded alt+M.
        assertEquals("""{"newMessage":["ctrl+N","alt+M"]}""", stub.state.tx { users.values.first().prefs["shortcuts"].toString() })
        app.shortcuts.save(app.shortcuts.map.value.reset(ShortcutAction.NewMessage))
        // After the reset, alt+M must stop mapping to any action.
        until { ShortcutBridge.actionFor(altM) == null }
    }

    /**
     * F1 opens Help. Opening TemplateHelp then adds a second tab, keeps Help open, and makes the
     * new tab active.
     */
    @Test
    fun f1OpensTheHelpAndTheMenuOpensTheTemplateHelp() = job {
        val main = signIn()
        assertTrue(handleShortcut(main, keyDown(Key.F1)))
        assertEquals(ToolKind.Help, main.tools.active.value)
        main.openTool(ToolKind.TemplateHelp)
        assertEquals(listOf(ToolKind.Help, ToolKind.TemplateHelp), main.tools.tabs.value.map { it.kind })
        assertEquals(ToolKind.TemplateHelp, main.tools.active.value)
    }
}

/** Um agente de IA conectado pelo conector MCP (o que o fluxo do conector faz no servidor); devolve o id. */
internal suspend fun JobRig.connectAgent(): Long {
    val reply = app.api.http.post("${stub.url}/v1/agents") {
        // The access token is only present after signIn, so the !! fails when this helper is
        // called before signing in.
        bearerAuth(app.session.accessToken!!)
        contentType(ContentType.Application.Json)
        setBody("""{"name":"Claude","client_name":"Claude Desktop"}""")
    }.bodyAsText()
    // The id is taken from the first "id":digits match in the reply; for example, {"id":42,...}
    // gives 42. The !! throws if no id appears.
    return Regex("\"id\":(\\d+)").find(reply)!!.groupValues[1].toLong()
}

/** Uma tecla apertada, como a janela a entrega a handleShortcut. */
@OptIn(InternalComposeUiApi::class)
private fun keyDown(key: Key, ctrl: Boolean = false, alt: Boolean = false) =
    KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = ctrl, isAltPressed = alt)
