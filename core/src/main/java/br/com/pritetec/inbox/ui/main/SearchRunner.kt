package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ThreadFilter
import kotlinx.coroutines.launch

/**
 * Executa uma busca conforme o escopo escolhido.
 */
class SearchRunner(private val vm: MainViewModel) {

    /** O filtro que cada escopo corresponde. */
    fun filter(state: SearchState): ThreadFilter = when (state.scope) {
        // Only the query changes; the current folder filter is kept. The text is used untrimmed
        // here, while apply trims it.
        SearchScope.Folder ->
            vm.lists.filter().copy(query = state.text)
        SearchScope.Project -> {
            val p = projectScope(vm)
            ThreadFilter(view = "all", accountId = p?.accountId, projectId = p?.projectId, query = state.text)
        }
        SearchScope.All ->
            ThreadFilter(view = "all", query = state.text)
        SearchScope.Contacts, SearchScope.System -> ThreadFilter(view = "all", query = state.text)
    }

    /** Busca no escopo atual e fecha o modal; texto vazio não faz nada. */
    fun apply(state: SearchState) {
        val q = state.text.trim()
        // Blank or whitespace-only text returns before close, so the modal stays open.
        if (q.isEmpty()) return
        when (state.scope) {
            SearchScope.Folder -> mainAnd(closeReader = false) { vm.lists.search(q) }
            // With no project scope (global selection), nothing runs, but the modal still closes.
            SearchScope.Project -> projectScope(vm)?.let { mainAnd { vm.lists.searchEverywhere(q, it) } }
            SearchScope.All    -> everywhere(q)
            // Contatos: roda a primeira ação ativa; Sistema: roda a primeira ação que casa com a busca.
            SearchScope.Contacts -> state.actions.firstOrNull()?.invoke()
            SearchScope.System -> {
                // Only the first match runs. It is launched on the app scope, so the modal closes
                // before it finishes, and runCatching discards any failure.
                SystemSearch.find(SystemSearch.actions(vm), q, 1).firstOrNull()?.let { a ->
                    vm.app.scope.launch { runCatching { a.run(AppNavigator(vm), vm) } }
                }
            }
        }
        // Reached for every non-blank query, even when no branch ran anything.
        state.close()
    }

    /** Enter na busca: aplica; texto vazio desfaz a busca na pasta. */
    fun submit(state: SearchState) {
        if (state.text.isBlank()) vm.lists.search("")
        apply(state)
    }

    /** Mostra as conversas com o e-mail. */
    fun conversationsWith(email: String) = vm.history.conversationsWith(email, true)

    /** Aplica a busca e também busca no servidor. */
    fun applyWithServer(state: SearchState) {
        // searchServer runs even when apply returned early on blank text.
        apply(state)
        vm.history.searchServer()
    }

    /** Busca global (todas as caixas, sem filtro de pasta). */
    private fun everywhere(q: String) = mainAnd {
        vm.lists.searchEverywhere(
            q,
            Selection.Search(projectId = null, accountId = null, where = "todas as caixas"),
        )
    }

    // Zera a aba e a ferramenta selecionadas e, por padrão, fecha o leitor de
    // conversa antes de rodar o bloco. A busca na pasta passa `closeReader = false`.
    private fun mainAnd(closeReader: Boolean = true, block: () -> Unit) {
        // The tab and tool are cleared before the block runs, so the search replaces them.
        vm.selectTab(null)
        vm.tools.select(null)
        if (closeReader) vm.closeThread()
        block()
    }
}

/** Escopo de projeto derivado de onde o usuário está (null se estiver em global). */
fun projectScope(vm: MainViewModel): Selection.Search? {
    val cur = vm.list.value.selection
    if (cur is Selection.Search) {
        // Uma busca com projeto ou caixa mantém esse escopo. Global = sem escopo.
        return if (cur.projectId != null || cur.accountId != null) cur else null
    }
    // Only a folder selection gives a scope; any other selection yields null.
    val fold = cur as? Selection.Folder ?: return null
    val account = vm.app.accounts.value.firstOrNull { it.id == fold.accountId } ?: return null
    val project = account.projectId?.let { pid -> vm.app.inbox.projects.value.firstOrNull { it.id == pid } }
    // A linked project takes precedence over the account. The label falls back to the email when
    // displayName is null or blank.
    return if (project != null) Selection.Search(projectId = project.id, accountId = null, where = project.name)
    else Selection.Search(
        projectId = null, accountId = account.id,
        where = account.displayName?.ifBlank { null } ?: account.email,
    )
}
