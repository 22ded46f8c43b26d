/*
 * Maps agent navigation requests onto the same view-model calls the buttons use. `go` dispatches
 * on the route variant: inbox, folder and thread routes first reset to the main view, then select
 * or open. Draft, tool and admin routes open directly, and tool and admin routes may first post a
 * sub-tab request to `app.agentScreen`. Missing drafts, accounts, folders or permissions raise
 * `AgentUiError`.
 */
package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.agentui.AgentUiError
import br.com.pritetec.inbox.agentui.SubTabRequest
import br.com.pritetec.inbox.ui.admin.AdminTarget

/**
 * Navegação do agente pelos mesmos caminhos que os botões usam ([MainViewModel.select],
 * a aba selecionada e [MainViewModel.tools]).
 */
class AppNavigator(private val vm: MainViewModel) {
    private val app get() = vm.app

    suspend fun go(route: AgentRoute) {
        when (route) {
            is AgentRoute.Inbox -> {
                mainView()
                route.view?.let { vm.select(Selection.View(it)) }
            }

            is AgentRoute.Folder -> {
                mainView()
                vm.select(folder(route.accountId, route.folderId))
            }

            is AgentRoute.Thread -> {
                mainView()
                vm.openThread(route.id)
            }

            is AgentRoute.Draft -> {
                // The draft is looked up locally first and pulled only if it is absent there; if
                // both return null, the route fails.
                val draft = app.drafts.get(route.id)
                    ?: app.drafts.pullOne(route.id)
                    ?: throw AgentUiError("Rascunho não encontrado.")
                vm.openDraft(draft)
            }

            is AgentRoute.Tool -> {
                // The sub-tab request is posted before the tool opens.
                route.sub?.let { app.agentScreen.subTab.value = SubTabRequest("minha-conta", 0, it) }
                vm.openTool(route.kind)
            }

            is AgentRoute.Admin -> openAdmin(route)
        }
    }

    /** Volta à vista principal: sem aba selecionada e sem ferramenta aberta. */
    fun mainView() {
        vm.selectTab(null)
        vm.tools.select(null)
    }

    /** A seleção de pasta pelos ids de conta e pasta; erro se algum deles não existir. */
    fun folder(accountId: Long, folderId: Long): Selection.Folder {
        // The lookup reads the current snapshot of `app.accounts`.
        val account = app.accounts.value.firstOrNull { it.id == accountId }
            ?: throw AgentUiError("Conta $accountId não encontrada.")
        val folder = account.folders.firstOrNull { it.id == folderId }
            ?: throw AgentUiError("Pasta $folderId não encontrada.")
        return folderSelection(account, folder)
    }

    private fun openAdmin(route: AgentRoute.Admin) {
        val tab = route.tab
        val user = app.session.user
        // A null user counts as lacking superadmin, so the USERS tab is refused.
        if (tab == AdminTarget.USERS && user?.isSuperadmin != true) throw AgentUiError("Sem acesso a esta tela.")
        // `route.id` becomes the account only for the ACCOUNTS tab and the project only for the
        // PROJECTS tab. For example, tab PROJECTS with id 7 gives account null and project 7.
        val account = route.id?.takeIf { tab == AdminTarget.ACCOUNTS }
        val project = route.id?.takeIf { tab == AdminTarget.PROJECTS }
        // The value is assigned even when it is null, so any earlier sub-tab request is cleared.
        app.agentScreen.subTab.value =
            route.sub?.let { sub -> account?.let { SubTabRequest("conta", it, sub) }
                ?: project?.let { SubTabRequest("projeto", it, sub) } }
        vm.openTool(ToolKind.Admin, AdminTarget(tab, account, project))
    }
}
