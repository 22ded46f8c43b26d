package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.AvatarOwner
import br.com.pritetec.inbox.api.CategoryCreateRequest
import br.com.pritetec.inbox.api.CategoryPatch
import br.com.pritetec.inbox.api.MemberInput
import br.com.pritetec.inbox.api.ProjectCreateRequest
import br.com.pritetec.inbox.api.ProjectPatch
import br.com.pritetec.inbox.api.UserCreate
import br.com.pritetec.inbox.api.addProjectMember
import br.com.pritetec.inbox.api.createUser
import br.com.pritetec.inbox.api.deleteCategory
import br.com.pritetec.inbox.api.envAsDotEnv
import br.com.pritetec.inbox.api.iconImage
import br.com.pritetec.inbox.api.projectMembers
import br.com.pritetec.inbox.api.removeProjectMember
import br.com.pritetec.inbox.api.setProjectMember
import br.com.pritetec.inbox.data.AdminRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ProjectTest {
    @Test
    fun projectCreatePatchIconAndConnector() = withApp { _, app ->
        val admin = AdminRepository(app)
        val created = admin.createProject(ProjectCreateRequest("loja", "Loja", "loja.com.br", connectorPath = "/kit"))
        assertTrue(envAsDotEnv(created.env!!).startsWith("WES_INBOX_PROJECT=loja\nWES_INBOX_SECRET="))
        assertEquals(listOf("loja"), app.inbox.projects.value.map { it.slug })
        assertEquals("Loja Nova", admin.patchProject(created.id, ProjectPatch(name = "Loja Nova", tone = "cordial")).name)
        val icon = admin.fetchProjectIcon(created.id)
        assertTrue(app.api.iconImage(AvatarOwner.Project(created.id), icon.iconImageHash!!).isNotEmpty())
        val test = admin.connectorTest(created.id)
        assertTrue(test.ok)
        assertTrue(test.lines.any { "https://loja.com.br/kit" in it })
        assertEquals("cordial", admin.projects().single().tone)
    }

    @Test
    fun membersAreAddedChangedAndRemoved() = withApp { _, app ->
        val (project, _) = projectWithMailbox(app)
        val ana = app.api.createUser(UserCreate("Ana", "ana@loja.com.br", "senha-da-ana"))
        assertEquals("atendente", app.api.addProjectMember(project, MemberInput("atendente", email = "ana@loja.com.br")).role)
        val custom = app.api.setProjectMember(project, ana.id, MemberInput("custom", listOf("empty_folder")))
        assertEquals(listOf("trash", "empty_trash", "empty_folder"), custom.permissions)
        assertTrue(custom.custom)
        app.api.removeProjectMember(project, ana.id)
        assertEquals(listOf(app.session.user!!.id), app.api.projectMembers(project).map { it.userId })
    }

    @Test
    fun categoriesCrud() = withApp { _, app ->
        val admin = AdminRepository(app)
        val (project, _) = projectWithMailbox(app)
        val cat = admin.createCategory(CategoryCreateRequest(project, "Financeiro", "financeiro", keywords = listOf("boleto")))
        assertEquals(listOf("boleto", "fatura"), admin.patchCategory(cat.id, CategoryPatch(keywords = listOf("boleto", "fatura"))).keywords)
        assertEquals(listOf("Financeiro"), app.inbox.categories.value.map { it.name })
        app.api.deleteCategory(cat.id)
        assertEquals(emptyList(), admin.categories())
    }

    @Test
    fun projectRemovalTakesItsMailboxesAndRestoreBringsThemBack() = withApp { _, app ->
        val admin = AdminRepository(app)
        val (project, account) = projectWithMailbox(app)
        assertEquals(listOf(account), admin.removeProject(project, "loja").accountIds)
        assertTrue(app.inbox.accounts.value.none { it.id == account })
        assertEquals(listOf(account), admin.removedProjects().single().accounts.map { it.id })
        admin.restoreProject(project)
        assertTrue(app.inbox.accounts.value.any { it.id == account && it.projectId == project })
    }
}
