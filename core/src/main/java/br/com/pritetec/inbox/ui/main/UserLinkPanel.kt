/*
 * Renders the panel that ties a conversation to a project user and, when the sender's e-mail has
 * no contact yet, offers to register one. UserLinkPanel reads the details held by
 * ContactDetailsLoad and chooses between an unlink action, the search box and a button that
 * reopens the search. Every change to the link goes through load.run, with a lambda that calls
 * unlinkThreadUser, linkThreadToProfile or createContact. UserSearchBox keeps its own query,
 * results, error, busy and preview state per thread and calls searchProjectUsers and
 * previewProjectUser directly. Picking a candidate only opens PreviewCard, and the link is made
 * only from that card's confirm button.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.previewProjectUser
import br.com.pritetec.inbox.api.searchProjectUsers
import br.com.pritetec.inbox.api.ProjectUserProfile
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.UserCandidate
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.AdaptiveHeader
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.components.SectionCard
import kotlinx.coroutines.launch

// Vínculo da conversa a um usuário do projeto, em duas camadas (ambas no mesmo
// ContactDetailsLoad da conversa):
//   1. LIGAR à conversa: busca de usuário e pré-visualiza a ficha antes de
//      confirmar (não vincula direto). Usuário manual pode ser desvinculado.
//   2. Reconciliar pelo CONTATO: se o e-mail não virou contato, oferecer criá-lo.

internal const val USER_SEARCH_FIELD_TAG = "user-search-field"
internal const val USER_SEARCH_BUTTON_TAG = "user-search-button"
/**
 * Tags that UI tests use to find the controls; for each candidate row the id is appended to this
 * prefix, so a candidate with id 42 gets the tag "user-result-42".
 */
internal const val USER_RESULT_TAG_PREFIX = "user-result-"
internal const val USER_CONFIRM_TAG = "user-confirm"
internal const val USER_REJECT_TAG = "user-reject"
internal const val USER_UNLINK_TAG = "user-unlink"
internal const val CREATE_CONTACT_TAG = "create-project-contact"

@Composable
internal fun UserLinkPanel(vm: MainViewModel, t: ThreadSummary, load: ContactDetailsLoad) {
    // Until the details have loaded, the panel renders nothing.
    val d = load.details ?: return
    val scope = rememberCoroutineScope()
    val conversationId = t.id
    val linkedUserId = d.user?.id
    // Keying on both the conversation and the linked user's id resets this flag whenever either
    // one changes. After a confirmed link the id changes, so the flag falls back to false and the
    // search box collapses. The box starts open only when no user is linked.
    var searching by remember(conversationId, linkedUserId) { mutableStateOf(d.user == null) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only a manually chosen user can be unlinked, and the button is disabled while the shared
        // load is busy.
        if (d.manualUser) {
            AdaptiveHeader(
                spacing = 8.dp,
                title = { Text("Usuário ligado manualmente") },
                subtitle = { InfoText("Escolhido na busca; pode ser desfeito.") },
            ) {
                TextButton(
                    onClick = { load.run(scope, vm, t.id) { unlinkThreadUser(it, t) } },
                    enabled = !load.busy,
                    modifier = Modifier.testTag(USER_UNLINK_TAG),
                ) { Text("Desvincular usuário.") }
            }
        }

        // When the project has no user search, the notice appears only if no user is linked; with
        // a linked user, nothing is shown here.
        if (!d.userSearch) {
            if (d.user == null) InfoText("O projeto ainda não oferece a busca de usuários (kit 0.5.0 ou mais novo).")
        } else if (searching) {
            // The query starts from the contact's e-mail, else the first participant's address,
            // else an empty string.
            UserSearchBox(vm, t, load, defaultQuery = d.contact?.email ?: senderOf(t))
        } else {
            // Nothing in this panel sets searching back to false; it resets only through the
            // remember keys above.
            TextButton(onClick = { searching = true }) {
                FaIcon(FaGlyph.MagnifyingGlass, null, modifier = Modifier.padding(end = 8.dp))
                Text(if (d.user == null) "Buscar usuário no projeto" else "Buscar outro usuário")
            }
        }

        // Camada 2: sem contato para o e-mail → oferecer criá-lo no projeto.
        if (d.contact == null && d.contactCreate) {
            // Shown only when no contact exists for the e-mail and the details allow creating one.
            CreateContactBox(vm, t, load)
        }
    }
}

/** Caixa de busca de usuários do projeto. Cada candidato abre primeiro como card
 *  para conferir antes de vincular à conversa; sozinho nunca vincula. */
@Composable
private fun UserSearchBox(vm: MainViewModel, t: ThreadSummary, load: ContactDetailsLoad, defaultQuery: String) {
    val scope = rememberCoroutineScope()
    // All of this state is keyed on the thread id alone, so a later change to defaultQuery for the
    // same thread does not replace what is in the field.
    val query = remember(t.id) { mutableStateOf(defaultQuery) }
    val results = remember(t.id) { mutableStateOf<List<UserCandidate>?>(null) }
    val error = remember(t.id) { mutableStateOf<String?>(null) }
    val busy = remember(t.id) { mutableStateOf(false) }
    // Usuário escolhido da lista — aberto como card para o operador conferir
    // antes de vincular.
    val preview = remember(t.id) { mutableStateOf<ProjectUserProfile?>(null) }

    // A blank query or a request already in flight makes the call a no-op. The query is trimmed
    // for the request, while the field keeps what was typed.
    val search: () -> Unit = {
        if (query.value.isNotBlank() && !busy.value) {
            scope.launch {
                busy.value = true
                error.value = null
                try {
                    // A new result list closes any open preview. On failure the previous results
                    // stay in place and only the error changes.
                    results.value = vm.app.api.searchProjectUsers(t.id, query.value.trim())
                    preview.value = null
                } catch (e: Exception) {
                    error.value = e.message
                } finally {
                    // Busy is cleared in finally, so a failed or cancelled request does not leave
                    // the button stuck on "Buscando…".
                    busy.value = false
                }
            }
        }
    }

    // Volta da pré-visualização para a lista de candidatos (não fecha a busca).
    val shown = preview.value
    // While a preview is open it replaces the whole search card, and the early return skips the
    // card. Rejecting only clears the preview, so the earlier query and results reappear
    // unchanged.
    if (shown != null) {
        // Confirm and reject follow load.busy rather than the local busy flag, because linking
        // runs through the shared load.
        PreviewCard(
            user = shown,
            enabled = !load.busy,
            onReject = { preview.value = null },
            onConfirm = { load.run(scope, vm, t.id) { linkThreadToProfile(it, t, shown) } },
        )
        return
    }

    SectionCard(
        title = "Buscar usuário no projeto", icon = FaGlyph.MagnifyingGlass,
        subtitle = "Pelo ID, a slug ou o e-mail",
        expanded = true,
    ) {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            label = { Text("ID, slug ou e-mail") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { search() }),
            modifier = Modifier.fillMaxWidth().testTag(USER_SEARCH_FIELD_TAG),
        )
        // The enabled condition mirrors the guard inside search, so the keyboard Search action and
        // the button accept the same input.
        Button(onClick = { search() }, enabled = query.value.isNotBlank() && !busy.value,
            modifier = Modifier.testTag(USER_SEARCH_BUTTON_TAG)) {
            FaIcon(FaGlyph.MagnifyingGlass, null, modifier = Modifier.padding(end = 8.dp))
            Text(if (busy.value) "Buscando…" else "Buscar")
        }

        error.value?.let { ErrorText(it) }
        // Picking a candidate fetches its full profile for the preview. This uses the same busy
        // flag as the search, so the rows and the button stay disabled while the fetch runs.
        SearchResults(results.value, busy = busy.value, onPick = { u ->
            scope.launch {
                busy.value = true
                error.value = null
                try {
                    preview.value = vm.app.api.previewProjectUser(t.id, u.id)
                } catch (e: Exception) {
                    error.value = e.message
                } finally {
                    busy.value = false
                }
            }
        })
    }
}

/** Resultado da busca. Lista vazia mostra aviso; com resultados cada item abre
 *  a pré-visualização do usuário antes de vincular à conversa. */
@Composable
private fun SearchResults(results: List<UserCandidate>?, busy: Boolean, onPick: (UserCandidate) -> Unit) {
    // Null means no search has run yet, so nothing is shown; an empty list shows the "not found"
    // notice instead of rows.
    if (results == null) return
    if (results.isEmpty()) InfoText("Nenhum usuário encontrado no projeto.")
    if (results.isNotEmpty()) InfoText("Abra um resultado para conferir os dados antes de ligar à conversa.")
    results.forEach { u ->
        CandidateRow(u, enabled = !busy, onPick = { onPick(u) })
    }
}

/** Card do usuário escolhido da lista, com a ação principal Vincular à conversa
 *  e Voltar — para o operador conferir antes de confirmar. */
@Composable
private fun PreviewCard(user: ProjectUserProfile, enabled: Boolean, onReject: () -> Unit, onConfirm: () -> Unit) {
    // These elements are emitted without their own container, so they stack in the caller's column
    // and take its 12 dp spacing.
    val shape = Sections.itemShape
    Surface(modifier = Modifier.fillMaxWidth(), shape = shape, color = MaterialTheme.colorScheme.tertiaryContainer) {
        Text(
            "Confira os dados antes de ligar à conversa.",
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    UserHeader(user)
    // One card is drawn for each section of the profile, in list order.
    user.allSections.forEach { DataSectionCard(it) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onConfirm, enabled = enabled, modifier = Modifier.testTag(USER_CONFIRM_TAG)) { Text("Vincular à conversa") }
        OutlinedButton(onClick = onReject, enabled = enabled, modifier = Modifier.testTag(USER_REJECT_TAG)) { Text("Voltar") }
    }
}

@Composable
private fun CandidateRow(u: UserCandidate, enabled: Boolean, onPick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // The whole row is the click target, and the tag carries the candidate id so tests can pick a
    // specific result.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clip(Sections.itemShape).background(colors.surfaceContainerLow)
            .clickable(enabled = enabled, onClick = onPick)
            .padding(horizontal = 12.dp, vertical = 10.dp).testTag(USER_RESULT_TAG_PREFIX + u.id),
    ) {
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(u.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = colors.onSurface)
            // Null parts are dropped before joining, so id 7 with subtitle "admin" gives "ID 7 ·
            // admin" and id 7 with no subtitle gives just "ID 7".
            val meta = listOfNotNull("ID ${u.id}", u.subtitle).joinToString(" · ")
            Text(meta, style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant)
        }
        Text("Conferir", style = MaterialTheme.typography.labelLarge, color = colors.primary)
    }
}

/** E-mail novo (sem contato): oferecer registrar como contato no projeto. */
@Composable
private fun CreateContactBox(vm: MainViewModel, t: ThreadSummary, load: ContactDetailsLoad) {
    val scope = rememberCoroutineScope()
    // The linked user, if any, only changes the wording; without one the contact is described as
    // anonymous.
    val user = load.details?.user
    SectionCard(
        title = "Contato no projeto",
        subtitle = "Este e-mail chegou direto, sem o formulário. Registrar como contato no projeto guarda a mensagem, com a data real, no histórico " +
            if (user != null) "de ${user.title}." else "como contato anônimo.",
        icon = FaGlyph.UserPlus,
        expanded = true,
    ) {
        // Creation runs through the shared load, so this button is disabled while any other link
        // action on the same details is in progress.
        OutlinedButton(
            onClick = { load.run(scope, vm, t.id) { createContact(it, t) } },
            enabled = !load.busy,
            modifier = Modifier.testTag(CREATE_CONTACT_TAG),
        ) {
            FaIcon(FaGlyph.UserPlus, null, modifier = Modifier.padding(end = 8.dp))
            Text(if (user != null) "Criar contato de ${user.title}" else "Criar contato anônimo")
        }
    }
}

/** Remetente de `t`: o endereço do primeiro participante, ou vazio. */
private fun senderOf(t: ThreadSummary) = t.participants.firstOrNull()?.address.orEmpty()
