/*
 * End-to-end jobs for the administration tab's accounts, removal and restore, profile import,
 * projects, members and live reload. The file also holds the adminTab and secondDevice helpers
 * that the content jobs use too. Every test starts from adminTab and acts through the view model,
 * its repo or app.api. It usually calls reloadAll before reading vm.state, so the state shows the
 * change just made. secondDevice builds a separate AppController, with its own temporary database
 * and in-memory secrets, signed in through LoginViewModel. That lets permissions be checked from a
 * user who is not superadmin. Assertions read both the view model's state and the stub's stored
 * rows.
 */
package br.com.pritetec.inbox.jobs

import br.com.pritetec.inbox.api.AccountPatch
import br.com.pritetec.inbox.api.AccountTestRequest
import br.com.pritetec.inbox.api.IconSource
import br.com.pritetec.inbox.api.MemberInput
import br.com.pritetec.inbox.api.ProjectCreateRequest
import br.com.pritetec.inbox.api.ProjectPatch
import br.com.pritetec.inbox.api.addProjectMember
import br.com.pritetec.inbox.api.createProject
import br.com.pritetec.inbox.api.ownLook
import br.com.pritetec.inbox.api.look
import br.com.pritetec.inbox.api.projectMembers
import br.com.pritetec.inbox.api.removeProjectMember
import br.com.pritetec.inbox.api.setProjectMember
import br.com.pritetec.inbox.api.users
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.platform.DesktopFileStore
import br.com.pritetec.inbox.platform.Notifier
import br.com.pritetec.inbox.platform.openDesktopDatabase
import br.com.pritetec.inbox.stubs.MemorySecrets
import br.com.pritetec.inbox.ui.LoginViewModel
import br.com.pritetec.inbox.ui.admin.AdminViewModel
import br.com.pritetec.inbox.ui.admin.ImportStatus
import br.com.pritetec.inbox.ui.admin.LookForm
import br.com.pritetec.inbox.ui.admin.ServerFields
import br.com.pritetec.inbox.ui.admin.canSeeMembers
import br.com.pritetec.inbox.ui.components.ProjectIcons
import io.ktor.client.engine.cio.CIO
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first

/** Jobs 62–66 of group J: accounts, removal, Thunderbird import, projects and members; the live reload. */
class AdminJobsTest {
    @Test
    fun anAccountIsAddedAfterItsLoginTestAndItsServerSyncLookAndSignatureAreEdited() = job {
        val vm = adminTab()
        val f = ServerFields().apply { imapHost = "imap loja"; smtpHost = "smtp.loja.com.br"; username = "nova@loja.com.br"; password = "segredo" }
        // The first IMAP host contains a space, and its login test must fail. After the host is
        // corrected, the test must list an INBOX folder.
        assertFalse(vm.repo.testAccount(AccountTestRequest(f.imapHost, f.imapPortInt(), f.imapTls, f.username, f.password)).ok)
        f.imapHost = "imap.loja.com.br"
        assertTrue("INBOX" in vm.repo.testAccount(AccountTestRequest(f.imapHost, f.imapPortInt(), f.imapTls, f.username, f.password)).folders)
        val s = vm.repo.createAccount(f.createRequest("nova@loja.com.br", "Nova", null))
        vm.reloadAll()
        assertTrue(vm.state.value.accounts.any { it.account.email == "nova@loja.com.br" && it.settings != null })

        // An empty patch with an unchanged look is rejected with the exact message "Nada mudou.".
        assertEquals("Nada mudou.", runCatching { vm.saveAccount(s, AccountPatch(), LookForm(s.ownLook())) }.exceptionOrNull()?.message)
        val look = LookForm(s.ownLook()).apply { source = IconSource.Glyph; icon = ProjectIcons.all.first().name; color = "#aa3300" }
        // One save changes the port, TLS and signature through the patch, and a glyph icon and
        // colour through the look.
        vm.saveAccount(s, AccountPatch(imapPort = 143, imapTls = false, signatureHtml = "<p>Abraços, Nova</p>"), look)
        // The tab row must show the new port without a reloadAll. The signature and colour are
        // checked in the stub.
        val row = vm.state.value.accounts.first { it.account.id == s.id }.settings!!
        assertEquals(143, row.imapPort)
        assertEquals("<p>Abraços, Nova</p>", stub.state.tx { accounts[s.id]!!.s.signatureHtml })
        assertEquals("#aa3300", stub.state.tx { accounts[s.id]!!.s.color })
        vm.toggleSync(row)
        // A single toggleSync on the newly created account must leave sync disabled.
        assertFalse(vm.state.value.accounts.first { it.account.id == s.id }.settings!!.syncEnabled)
    }

    @Test
    fun anAccountAndAProjectAreRemovedWithTheTypedConfirmationAndRestored() = job {
        val vm = adminTab()
        val (pid, aid) = br.com.pritetec.inbox.stubs.projectWithMailbox(app)
        vm.reloadAll()
        // Removal needs the typed mailbox address to match. Any other address must fail.
        assertTrue(runCatching { vm.repo.removeAccount(aid, "outra@loja.com.br") }.isFailure)
        vm.repo.removeAccount(aid, "contato@loja.com.br")
        vm.reloadAll()
        assertTrue(vm.state.value.accounts.none { it.account.id == aid })
        // The removed-accounts list must hold exactly the account just removed, ready for restore.
        assertEquals(listOf(aid), vm.repo.removedAccounts().map { it.id })
        vm.repo.restoreAccount(aid)
        vm.reloadAll()
        assertTrue(vm.state.value.accounts.any { it.account.id == aid })

        // The project is removed by typing its slug. Its removed entry still carries the mailbox,
        // and restoring the project must bring the account back too.
        vm.repo.removeProject(pid, "loja")
        vm.reloadAll()
        assertTrue(vm.state.value.projects.none { it.id == pid })
        assertEquals("contato@loja.com.br", vm.repo.removedProjects().single().accounts.single().email)
        vm.repo.restoreProject(pid)
        vm.reloadAll()
        assertTrue(vm.state.value.projects.any { it.id == pid } && vm.state.value.accounts.any { it.account.id == aid })
    }

    @Test
    fun accountsAreImportedFromTheThunderbirdProfileOfThisComputer() = job {
        // A Thunderbird profile under a temporary home folder: profiles.ini and the profile's prefs.js.
        val home = createTempDirectory("tb-home").toFile()
        // profiles.ini declares one relative default profile, whose path is Profiles/abc.default
        // under the temporary home.
        File(home, ".thunderbird/profiles.ini").apply { parentFile.mkdirs() }
            .writeText("[Profile0]\nName=default\nIsRelative=1\nPath=Profiles/abc.default\nDefault=1\n")
        val profile = File(home, ".thunderbird/Profiles/abc.default").apply { mkdirs() }
        // prefs.js lists three accounts. The first has full IMAP and SMTP settings and a full
        // name. The second has only host, user and email, and reuses the first SMTP server. The
        // third has server type none.
        File(profile, "prefs.js").writeText(
            """
            user_pref("mail.accountmanager.accounts", "account1,account2,account3");
            user_pref("mail.account.account1.server", "server1");
            user_pref("mail.account.account1.identities", "id1");
            user_pref("mail.server.server1.type", "imap");
            user_pref("mail.server.server1.hostname", "imap.padaria.com.br");
            user_pref("mail.server.server1.port", 993);
            user_pref("mail.server.server1.socketType", 3);
            user_pref("mail.server.server1.userName", "pedidos@padaria.com.br");
            user_pref("mail.identity.id1.useremail", "pedidos@padaria.com.br");
            user_pref("mail.identity.id1.fullName", "Pedidos");
            user_pref("mail.identity.id1.smtpServer", "smtp1");
            user_pref("mail.smtpserver.smtp1.hostname", "smtp.padaria.com.br");
            user_pref("mail.smtpserver.smtp1.port", 465);
            user_pref("mail.smtpserver.smtp1.try_ssl", 3);
            user_pref("mail.account.account2.server", "server2");
            user_pref("mail.account.account2.identities", "id2");
            user_pref("mail.server.server2.type", "imap");
            user_pref("mail.server.server2.hostname", "imap.padaria.com.br");
            user_pref("mail.server.server2.userName", "caixa@padaria.com.br");
            user_pref("mail.identity.id2.useremail", "caixa@padaria.com.br");
            user_pref("mail.identity.id2.smtpServer", "smtp1");
            user_pref("mail.account.account3.server", "server3");
            user_pref("mail.server.server3.type", "none");
            """.trimIndent(),
        )
        val realHome = System.getProperty("user.home")
        // user.home is overridden only while adminTab runs, and restored in finally even if
        // sign-in throws. The profileDir assertion below expects the profile location to have been
        // taken during that window.
        val vm = try { System.setProperty("user.home", home.path); adminTab() } finally { System.setProperty("user.home", realHome) }
        vm.openImporter()
        assertEquals(profile.path, vm.import.value.profileDir)
        val rows = vm.import.value.rows
        // Rows follow the order of the prefs account list. There are two of them, and the
        // type-none account is left out.
        assertEquals(listOf("pedidos@padaria.com.br", "caixa@padaria.com.br"), rows.map { it.account.email })
        // Only the first row gets a password. The second must end as Skipped with the reason
        // "informe a senha", without stopping the import.
        vm.updateRow(0) { it.copy(password = "segredo") }
        vm.runImport()
        until { !vm.import.value.running && vm.import.value.rows[0].status is ImportStatus.Created }
        assertEquals(ImportStatus.Skipped("informe a senha"), vm.import.value.rows[1].status)
        // The identity's full name must become the stored display name.
        assertEquals("Pedidos", stub.state.tx { accounts.values.single { it.s.email == "pedidos@padaria.com.br" }.s.displayName })
        until { vm.state.value.accounts.any { it.account.email == "pedidos@padaria.com.br" } }
    }

    @Test
    fun aProjectIsCreatedWithItsEnvEditedGivenALookAndItsConnectorTested() = job {
        val vm = adminTab()
        // An empty slug must be rejected before the real project is created.
        assertTrue(runCatching { vm.repo.createProject(ProjectCreateRequest("", "Sem slug", "x.com.br")) }.isFailure)
        val created = vm.repo.createProject(ProjectCreateRequest("padaria", "Padaria", "padaria.com.br"))
        // A new project must come back with a non-empty env.
        assertTrue(created.env!!.isNotEmpty())
        vm.reloadAll()
        val p = vm.state.value.projects.single { it.id == created.id }
        val look = LookForm(p.look()).apply { source = IconSource.Glyph; icon = ProjectIcons.all.first().name; color = "#336699" }
        // The look is sent as look.patchIfChanged(). The colour read back below shows whether it
        // reached the server.
        vm.repo.patchProject(p.id, ProjectPatch(name = "Padaria Central", signatureTemplate = "<p>{nome}</p>", look = look.patchIfChanged()))
        vm.reloadAll()
        val saved = vm.state.value.projects.single { it.id == p.id }
        assertEquals("Padaria Central", saved.name)
        assertEquals("#336699", saved.color)
        // testConnector gives back a pair. Only a non-empty line list is required, and both values
        // go into the failure message.
        val (ok, lines) = vm.testConnector(p.id)
        assertTrue(lines.isNotEmpty(), "$ok $lines")
    }

    @Test
    fun aMemberIsAddedGivenPermissionsSeesOnlyTheirProjectAndIsTakenOut() = job {
        val vm = adminTab()
        val (pid, _) = br.com.pritetec.inbox.stubs.projectWithMailbox(app)
        vm.reloadAll()
        vm.saveUser(null, "Ana", "ana@exemplo.com.br", "senha-da-ana", false, false, null, "Atendente", emptyList())
        // The false flag in saveUser must leave canAddPersonalAccounts off.
        assertFalse(app.api.users().single { it.email == "ana@exemplo.com.br" }.canAddPersonalAccounts)
        // Adding an address that belongs to no user must fail.
        assertTrue(runCatching { app.api.addProjectMember(pid, MemberInput("atendente", null, "ninguem@exemplo.com.br")) }.isFailure)
        // Passing exactly the atendente preset's permissions must keep the member non-custom.
        val ana = app.api.addProjectMember(pid, MemberInput("atendente", br.com.pritetec.inbox.data.Perm.PRESETS["atendente"], "ana@exemplo.com.br"))
        assertFalse(ana.custom)

        // From the member's own device: not superadmin, no edit rights, no member list, and only
        // the project's mailbox among the accounts.
        val other = secondDevice("ana@exemplo.com.br", "senha-da-ana")
        val anaVm = AdminViewModel(other, scope, { it }, platform)
        anaVm.reloadAll()
        assertFalse(anaVm.isSuperadmin)
        assertFalse(anaVm.canEditProject(pid))
        assertFalse(canSeeMembers(anaVm, pid))
        assertTrue(other.accounts.value.map { it.email } == listOf("contato@loja.com.br"))

        app.api.setProjectMember(pid, ana.userId, MemberInput("admin"))
        // The other device's structure is refreshed on every try of the condition before the edit
        // right is checked.
        until { other.refreshStructure(); anaVm.canEditProject(pid) }
        anaVm.reloadAll()
        // After promotion to admin, the member's tab must list exactly this one project.
        assertEquals(listOf(pid), anaVm.state.value.projects.map { it.id })
        assertTrue(canSeeMembers(anaVm, pid))

        app.api.removeProjectMember(pid, ana.userId)
        assertTrue(app.api.projectMembers(pid).none { it.userId == ana.userId })
    }

    @Test
    fun theTabReloadsWhenAnotherDeviceChangesTheAdministration() = job {
        val vm = adminTab()
        // The listener starts with async before the change, so it is in place in time. first
        // completes on the first change whose entity is projects.
        val seen = scope.async { app.adminChanges.first { it.entity == "projects" } }
        // The project is created through stub.admin() and not through app, standing in for another
        // device.
        stub.admin().api.createProject(ProjectCreateRequest("outro", "Outro", "outro.com.br"))
        seen.await()
        vm.reloadAll()
        assertTrue(vm.state.value.projects.any { it.slug == "outro" })
    }
}

/** The administration tab as ToolTabContent makes it, after signing in, loaded. */
internal suspend fun JobRig.adminTab(): AdminViewModel {
    // Signs in, then waits for the main app to have accounts before the view model is built. Dates
    // are formatted through the platform.
    val main = signIn()
    until { main.app.accounts.value.isNotEmpty() }
    val vm = AdminViewModel(main.app, scope, { main.platform.formatDateTime(it) }, main.platform)
    vm.load()
    // Returns only once loading has finished and at least one account row is in state, so callers
    // can read vm.state at once.
    until { !vm.state.value.loading && vm.state.value.accounts.isNotEmpty() }
    return vm
}

/** Another device of the program, signed in as [email] on the login screen (and, [withMail], showing their mailboxes). */
internal suspend fun JobRig.secondDevice(email: String, password: String, withMail: Boolean = true): AppController {
    // Every call gets its own temporary folder for the database and the file store, so the second
    // controller shares no local data with the first.
    val dir = createTempDirectory("inbox-job2").toFile()
    // The notifier discards every notification. The controller runs on appScope, while the login
    // view model uses scope.
    val other = AppController(
        openDesktopDatabase(File(dir, "inbox.db")), CIO.create(), MemorySecrets(), DesktopFileStore(dir.path),
        object : Notifier { override fun notify(title: String, body: String, threadId: Long?) = Unit }, appScope,
    )
    val login = LoginViewModel(other, platform, scope)
    login.update { copy(serverUrl = stub.url, email = email, password = password) }
    login.submit()
    // With withMail = false the wait ends as soon as a session user exists, which suits users
    // without a mailbox.
    until { other.session.user != null && (!withMail || other.accounts.value.isNotEmpty()) }
    return other
}
