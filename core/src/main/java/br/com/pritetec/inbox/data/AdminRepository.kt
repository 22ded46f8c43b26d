/*
 * Wraps the app's admin API: read calls pass straight through, and every create, patch, remove,
 * restore and icon fetch calls the API first and then refreshes the app structure. The order
 * matters: the reload runs only after the API call returns, so the refreshed structure already
 * holds the change. If the API call throws, the exception propagates and no reload happens.
 * Permission checks come from the shared AppController session rather than from any state kept
 * here.
 */
package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.AccountCreateRequest
import br.com.pritetec.inbox.api.AccountPatch
import br.com.pritetec.inbox.api.AccountRemoved
import br.com.pritetec.inbox.api.AccountSettings
import br.com.pritetec.inbox.api.AccountTestRequest
import br.com.pritetec.inbox.api.AccountTestResult
import br.com.pritetec.inbox.api.AdminCategory
import br.com.pritetec.inbox.api.AdminProject
import br.com.pritetec.inbox.api.CategoryCreateRequest
import br.com.pritetec.inbox.api.CategoryPatch
import br.com.pritetec.inbox.api.ConnectorTestResult
import br.com.pritetec.inbox.api.ProjectCreateRequest
import br.com.pritetec.inbox.api.ProjectCreated
import br.com.pritetec.inbox.api.ProjectPatch
import br.com.pritetec.inbox.api.ProjectRemoved
import br.com.pritetec.inbox.api.RemovedAccount
import br.com.pritetec.inbox.api.RemovedProject
import br.com.pritetec.inbox.api.adminCategories
import br.com.pritetec.inbox.api.adminProjects
import br.com.pritetec.inbox.api.accountSettings
import br.com.pritetec.inbox.api.testAccount
import br.com.pritetec.inbox.api.connectorTest
import br.com.pritetec.inbox.api.createAccount
import br.com.pritetec.inbox.api.patchAccount
import br.com.pritetec.inbox.api.createProject
import br.com.pritetec.inbox.api.patchProject
import br.com.pritetec.inbox.api.fetchProjectIcon
import br.com.pritetec.inbox.api.fetchAccountIcon
import br.com.pritetec.inbox.api.createCategory
import br.com.pritetec.inbox.api.patchCategory
import br.com.pritetec.inbox.api.removeAccount
import br.com.pritetec.inbox.api.restoreAccount
import br.com.pritetec.inbox.api.removedAccounts
import br.com.pritetec.inbox.api.removeProject
import br.com.pritetec.inbox.api.restoreProject
import br.com.pritetec.inbox.api.removedProjects
import br.com.pritetec.inbox.app.AppController

/** CRUD administrativo; cada alteração recarrega a estrutura do app. */
class AdminRepository(private val app: AppController) {

    /**
     * This is a getter, not a stored field, so app.api is read again on every call and a replaced
     * client is picked up without rebuilding the repository.
     */
    private val api get() = app.api

    /**
     * With no logged-in user, session.user is null and the result falls back to false.
     */
    val isSuperadmin: Boolean get() = app.session.user?.isSuperadmin ?: false

    /**
     * Delegates to the companion version so code holding only an AppController applies the same
     * rule.
     */
    fun canEditProject(id: Long): Boolean = canEditProject(app, id)

    /**
     * Plain reads like this one do not trigger reload, since nothing on the server changed.
     */
    suspend fun projects(): List<AdminProject> = api.adminProjects()
    suspend fun categories(): List<AdminCategory> = api.adminCategories()

    suspend fun accountSettings(id: Long): AccountSettings = api.accountSettings(id)
    suspend fun testAccount(req: AccountTestRequest): AccountTestResult = api.testAccount(req)
    suspend fun connectorTest(projectId: Long): ConnectorTestResult = api.connectorTest(projectId)

    /**
     * Passing reload = false lets a caller create several accounts and refresh once at the end;
     * that caller must then call reload() itself.
     */
    suspend fun createAccount(req: AccountCreateRequest, reload: Boolean = true): AccountSettings {
        val account = api.createAccount(req)
        if (reload) reload()
        return account
    }
    suspend fun patchAccount(id: Long, patch: AccountPatch): AccountSettings {
        val account = api.patchAccount(id, patch); reload(); return account
    }
    suspend fun createProject(req: ProjectCreateRequest): ProjectCreated {
        val project = api.createProject(req); reload(); return project
    }
    suspend fun patchProject(id: Long, patch: ProjectPatch): AdminProject {
        val project = api.patchProject(id, patch); reload(); return project
    }
    /**
     * Icon fetches are treated as writes and reload, so the refreshed structure carries the new
     * icon data.
     */
    suspend fun fetchProjectIcon(id: Long): AdminProject { val project = api.fetchProjectIcon(id); reload(); return project }
    suspend fun fetchAccountIcon(id: Long): AccountSettings { val account = api.fetchAccountIcon(id); reload(); return account }
    suspend fun createCategory(req: CategoryCreateRequest): AdminCategory {
        val category = api.createCategory(req); reload(); return category
    }
    suspend fun patchCategory(id: Long, patch: CategoryPatch): AdminCategory {
        val category = api.patchCategory(id, patch); reload(); return category
    }
    /**
     * The confirm text is forwarded unchanged; any check on it happens in the API.
     */
    suspend fun removeAccount(id: Long, confirm: String): AccountRemoved {
        val removed = api.removeAccount(id, confirm); reload(); return removed
    }
    /**
     * Returns nothing, so the reload is the only way the restored account shows up in app state.
     */
    suspend fun restoreAccount(id: Long) { api.restoreAccount(id); reload() }
    suspend fun removedAccounts(): List<RemovedAccount> = api.removedAccounts()
    suspend fun removeProject(id: Long, confirm: String): ProjectRemoved {
        val removed = api.removeProject(id, confirm); reload(); return removed
    }
    suspend fun restoreProject(id: Long) { api.restoreProject(id); reload() }
    suspend fun removedProjects(): List<RemovedProject> = api.removedProjects()

    /**
     * Every write path goes through this single method, so changing how the refresh works changes
     * it for all of them.
     */
    suspend fun reload() { app.refreshStructure() }

    companion object {
        /** Editar projeto: permissão "manage" no projeto. */
        fun canEditProject(app: AppController, id: Long): Boolean = app.can(id, "manage")
    }
}
