/*
 * Admin screen for AI settings. AiPane shows a message to non-superadmins who administer no
 * project. For everyone else it loads the AI catalog once, builds a tab list that depends on
 * superadmin status, and routes the chosen tab to a sub-pane. CredentialsPane lists keys in a
 * master-detail layout and refetches them when a reload counter or a live-reload key changes. The
 * current selection decides the detail view: help, a blank form, or an existing key's form. Forms
 * report back through a callback that sets the selection and bumps the counter, which triggers the
 * refetch.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SecondaryScrollableTabRow
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.AiCatalog
import br.com.pritetec.inbox.api.AiCredential
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.EmptyState
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ListHeading
import br.com.pritetec.inbox.ui.components.LocalNarrowWindow
import br.com.pritetec.inbox.ui.components.MasterDetail
import br.com.pritetec.inbox.ui.components.ScrollArea
import br.com.pritetec.inbox.ui.components.SelectableItem
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/**
 * Selection value that opens the blank creation form rather than an existing key.
 */
private const val NEW_KEY = -1L

@Composable
fun AiPane(vm: AdminViewModel, projectId: Long?) {
    val admins = rememberAdminProjects(vm)
    // A non-superadmin with no admin projects sees only a message, which reads "Carregando…" while
    // the project list is still loading.
    if (!vm.isSuperadmin && admins.isEmpty()) {
        InfoText(
            if (projectsLoading(vm)) "Carregando…" else "A IA é configurada pelo superadmin e pelos admins de cada projeto.",
            Modifier.padding(16.dp),
        )
        return
    }

    var catalog by remember { mutableStateOf<AiCatalog?>(null) }
    val catalogRun = rememberFormRunner()
    // Keyed on Unit, so the catalog loads once per composition. Until it arrives, catalog stays
    // null and no tab content is drawn; a failure shows only catalogRun.error.
    LaunchedEffect(Unit) {
        catalogRun.run { catalog = vm.loadAiCatalog() }
    }
    // Superadmins get four tabs and others three, so an index means different tabs per user. For a
    // non-superadmin, index 2 is "Custo".
    val tabs = buildList {
        add("Chaves")
        add("Modelos do projeto")
        if (vm.isSuperadmin) add("Padrões gerais")
        add("Custo")
    }
    // Com um projeto, abre direto na aba "Modelos do projeto".
    var tab by remember { mutableIntStateOf(if (projectId != null) 1 else 0) }
    Column(Modifier.fillMaxSize()) {
        // Janela estreita: abas roláveis.
        if (LocalNarrowWindow.current) {
            SecondaryScrollableTabRow(selectedTabIndex = tab, edgePadding = 8.dp) {
                tabs.forEachIndexed { i, t ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t, maxLines = 1) })
                }
            }
        } else {
            SecondaryTabRow(selectedTabIndex = tab) {
                tabs.forEachIndexed { i, t ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t, maxLines = 1) })
                }
            }
        }

        catalogRun.error?.let { ErrorText(it, Modifier.padding(16.dp)) }
        catalog?.let { cat ->
            Box(Modifier.fillMaxSize()) {
                // Routing matches the tab label, not the index, because the index shifts with the
                // tab list. The else branch serves "Custo".
                when (tabs[tab]) {
                    "Chaves" -> CredentialsPane(vm, cat)
                    "Modelos do projeto" -> ProjectAiPane(vm, cat, projectId)
                    "Padrões gerais" -> AiDefaultsPane(vm, cat)
                    else -> AiUsagePane(vm)
                }
            }
        }
    }
}

@Composable
private fun CredentialsPane(vm: AdminViewModel, catalog: AiCatalog) {
    var keys by remember { mutableStateOf<List<AiCredential>>(emptyList()) }
    var selected by remember { mutableStateOf<Long?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    val keysRun = rememberFormRunner()

    val liveReload = liveReloadKey(vm.app, "ai")
    // Runs again whenever a form bumps reload or the "ai" live-reload key changes, replacing the
    // whole list.
    LaunchedEffect(reload, liveReload) {
        keysRun.run { keys = vm.loadAiCredentials() }
    }
    // Given to the forms as their completion callback. It selects the id it receives (null goes
    // back to the help view) and increments reload to refetch. Being remembered, it keeps the same
    // identity across recompositions.
    val reloadKeys = remember<(Long?) -> Unit> { { id -> selected = id; reload++ } }

    MasterDetail(
        detailKey = selected,
        list = {
            ListHeading("Chaves", keys.size)
            val toNew = remember { { selected = NEW_KEY } }
            FilledTonalButton(
                toNew,
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
            ) { Text("Nova chave") }
            keysRun.error?.let { ErrorText(it) }
            ScrollArea(Modifier.weight(1f)) {
                // The empty message waits until loading finishes, so it does not flash while keys
                // are still being fetched.
                if (keys.isEmpty() && !keysRun.busy) {
                    InfoText("Nenhuma chave cadastrada que você possa ver.")
                }
                keys.forEach { k ->
                    val keySelected = k.id == selected
                    // Remembered per credential, so each item keeps a stable click lambda until
                    // that credential object changes.
                    val toKey = remember(k) { { selected = k.id } }
                    CredentialItem(vm, k, keySelected, toKey)
                }
            }
        },
        detail = {
            val id = selected
            // Cada seleção tem seu próprio estado de formulário.
            key(id) {
                // If the selected id is neither null nor NEW_KEY and is missing from the reloaded
                // list, the detail area stays empty.
                when (id) {
                    null -> AiKeysHelp()
                    NEW_KEY -> CredentialForm(vm, catalog, null, reloadKeys)
                    else -> keys.find { it.id == id }?.let { CredentialForm(vm, catalog, it, reloadKeys) }
                }
            }
        },
    )
}

@Composable
private fun CredentialItem(vm: AdminViewModel, k: AiCredential, selected: Boolean, onClick: () -> Unit) {
    SelectableItem(selected, onClick) {
        Text(k.label, style = MaterialTheme.typography.titleSmall)
        InfoText(
            "${k.providerLabel} · …${k.keyHint} · ${scopeText(vm, k)}",
        )
        // Último erro registrado para esta chave, se houver.
        k.lastError?.let { ErrorText(it) }
    }
}

/**
 * Builds the scope text for a key. A scope of "all" wins whatever projectIds holds. Otherwise the
 * project names are joined with ", ", e.g. ids [3, 7] give "Name3, Name7". An empty id list yields
 * "nenhum projeto".
 */
fun scopeText(vm: AdminViewModel, k: AiCredential): String {
    if (k.scope == "all") return "todos os projetos"
    val names = k.projectIds.joinToString(", ") { vm.projectName(it) }
    return names.ifEmpty { "nenhum projeto" }
}

@Composable
private fun AiKeysHelp() {
    EmptyState(
        FaGlyph.Key,
        "Chaves de IA",
        "Cada chave é de uma empresa (Anthropic, OpenAI ou MiniMax) e atende todos os projetos ou só os escolhidos.",
    )
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        InfoText("A chave atribuída ao projeto vale antes da geral. Ela fica cifrada no servidor e nunca volta ao app.")
        InfoText("Projeto sem chave mostra, na aba IA, que não há IA atribuída.")
    }
}
