/*
 * Tests the search box, the command palette and stored AI replies by driving a MainViewModel from
 * inbox through SearchRunner, SearchState and the tool tabs. A SearchState is edited and scoped
 * first, then applied or submitted through a SearchRunner. The results land in the main list or
 * the tools, where until conditions pick them up.
 */
package br.com.pritetec.inbox.jobs

import br.com.pritetec.inbox.api.AiCredentialInput
import br.com.pritetec.inbox.api.aiDraft
import br.com.pritetec.inbox.api.saveAiCredential
import br.com.pritetec.inbox.data.AiResultStore
import br.com.pritetec.inbox.ui.admin.AdminTarget
import br.com.pritetec.inbox.ui.main.AiRepliesFilter
import br.com.pritetec.inbox.ui.main.AppNavigator
import br.com.pritetec.inbox.ui.main.SearchRunner
import br.com.pritetec.inbox.ui.main.SearchScope
import br.com.pritetec.inbox.ui.main.SearchState
import br.com.pritetec.inbox.ui.main.Selection
import br.com.pritetec.inbox.ui.main.SystemSearch
import br.com.pritetec.inbox.ui.main.ToolKind
import br.com.pritetec.inbox.ui.main.newTemplateFromAi
import kotlin.test.Test
import kotlin.test.assertEquals

/** Jobs 59–61: the search box, the command palette and the AI replies. */
class SearchJobsTest {
    @Test
    fun searchAllBoxesThenTheConversationsWithAContact() = job {
        val main = inbox()
        val runner = SearchRunner(main)
        // edit sets the query and choose sets the scope. Both happen before the runner reads the
        // state.
        val s = SearchState().apply { edit("boletos"); choose(SearchScope.All) }
        // The panel's preview, then Enter shows them all in the list.
        assertEquals(listOf("Boletos do mês"), app.api.threads(runner.filter(s).copy(limit = 8), null).items.map { it.subject })
        runner.apply(s)
        // Waits until the list both switched to a Search selection and holds only the matching
        // thread.
        until { main.list.value.selection is Selection.Search && main.list.value.items.map { it.subject } == listOf("Boletos do mês") }
        // Applying a search closes the panel.
        assertEquals(false, s.open)
        // × empties the box and Enter on it drops the search, so a folder lists its own mail again.
        s.clear()
        runner.submit(s)
        val team = app.accounts.value.first { it.email.startsWith("equipe@") }
        main.select(Selection.Folder(team.id, team.folders.first { it.specialUse == "inbox" }.id, "Entrada"))
        // An empty query shows the search was dropped, and the team inbox lists only its own
        // thread.
        until { main.list.value.query == "" && main.list.value.items.map { it.subject } == listOf("Novidades da semana") }
        // A contact's row: every conversation with that address, and the server asked for older ones.
        runner.conversationsWith("Comercial@exemplo.com.br")
        until { main.list.value.items.map { it.subject } == listOf("Proposta para o cliente novo") }
        // running turns false when the server lookup for older conversations is done, and only
        // then is text final.
        until { main.history.list.value?.running == false }
        assertEquals("Nenhuma conversa antiga a mais com comercial@exemplo.com.br no servidor", main.history.list.value?.text)
    }

    @Test
    fun theCommandPaletteOpensScreensAndFolders() = job {
        val main = inbox()
        // find ranks the actions for the words given, and first() takes the best match.
        val filters = SystemSearch.find(SystemSearch.actions(main), "regra automático").first()
        assertEquals("Filtros", filters.title)
        filters.run(AppNavigator(main), main)
        assertEquals(ToolKind.Admin, main.tools.active.value)
        // single() requires exactly one tool tab, opened on the rules tab.
        assertEquals(AdminTarget.RULES, main.tools.tabs.value.single().admin.tab)
        // Enter in the System scope runs the best match: here the team's inbox.
        val s = SearchState().apply { edit("entrada equipe"); choose(SearchScope.System) }
        SearchRunner(main).apply(s)
        until { (main.list.value.selection as? Selection.Folder)?.accountId == app.accounts.value.first { it.email.startsWith("equipe@") }.id }
        // The folder's thread is listed and no tool stays active, so the palette's run left the
        // tools.
        until { main.list.value.items.any { it.subject == "Novidades da semana" } && main.tools.active.value == null }
    }

    @Test
    fun aStoredAiReplyOpensItsThreadAndBecomesATemplate() = job {
        val main = inbox()
        val id = threadId("Boletos do mês")
        // An AI credential must exist before aiDraft can produce a draft.
        app.api.saveAiCredential(null, AiCredentialInput(label = "Chave", apiKey = "sk-teste-0123456789abcdef", scope = "all", projectIds = emptyList()))
        // What "Responder" in the AI panel keeps for this thread.
        val text = app.api.aiDraft(id, false, "ofereça a 2ª via")
        // Stores the draft locally, keyed by the thread id and subject, under the prompt given.
        app.aiResults.saveDraft(AiResultStore.Source(id, "Boletos do mês"), "ofereça a 2ª via", false, text)
        main.openTool(ToolKind.AiReplies)
        // single() requires exactly one stored draft to match "2ª via".
        val entry = AiRepliesFilter.filter(app.aiResults.allDrafts(), "2ª via").single()
        assertEquals(id, entry.threadId)
        main.openThread(entry.threadId)
        main.tools.close(ToolKind.AiReplies)
        // Waits for both the thread to open and the AI replies tab to be gone.
        until { main.reader.value.detail?.thread?.id == id && main.tools.tabs.value.isEmpty() }
        // draft!! throws if the entry holds no draft. The new template opens an Admin tab on
        // templates.
        main.newTemplateFromAi(entry.draft!!.html, entry.projectId)
        val target = main.tools.tabs.value.single { it.kind == ToolKind.Admin }.admin
        assertEquals(AdminTarget.TEMPLATES, target.tab)
        assertEquals(text.html, target.templateDraft!!.html)
    }
}
