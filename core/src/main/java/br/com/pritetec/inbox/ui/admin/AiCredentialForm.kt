/*
 * Renders the admin page that creates or edits one AI credential: its provider, name, pasted key
 * and optional secret, and which projects it serves. CredentialForm keeps a KeyDraft in state and
 * passes it down to KeyCard, KeyFields and ScopeChoice, which hand back edited copies through
 * callbacks. On save, toInput turns the draft into an AiCredentialInput before the view model is
 * called. sharingOf decides whether the current editor may change the name and key or delete the
 * credential. Test and delete share the same FormRunner as saving, and their outcome appears in a
 * banner at the top.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.AiCatalog
import br.com.pritetec.inbox.api.AiCredential
import br.com.pritetec.inbox.api.AiCredentialInput
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.FormRunner
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.SelectField
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/** Cadastro de chave de IA: empresa, nome, chaves, quais projetos atende. */
@Composable
fun CredentialForm(
    vm: AdminViewModel,
    catalog: AiCatalog,
    key: AiCredential?,
    onSaved: (Long?) -> Unit,
) {
    val runner = rememberFormRunner()
    // The draft is keyed on key, so opening a different credential rebuilds it from that
    // credential. A new credential starts on the catalog's first provider, so the catalog must
    // list at least one, since first() throws on an empty list.
    var d by remember(key) {
        mutableStateOf(
            KeyDraft(
                provider = key?.provider ?: catalog.providers.first().id,
                label = key?.label ?: "",
                all = key?.scope == "all",
                projects = (key?.projectIds ?: emptyList()).toSet(),
            )
        )
    }
    /** Resultado das ações da chave, mostrado no topo da página. */
    var actionMsg by remember(key) { mutableStateOf<String?>(null) }
    val isNew = key == null
    // This is recomputed on each recomposition from the view model's permissions, not remembered.
    val sharing = sharingOf(vm, key)

    Column(verticalArrangement = Arrangement.spacedBy(Sections.gap)) {
        PageHeader(
            if (key == null) "Nova chave de IA" else key.label,
            if (key == null) "Testada na empresa ao salvar"
            else "${key.providerLabel} · chave terminada em ${key.keyHint}",
            FaGlyph.Key,
        ) {
            // Test and delete exist only for a saved credential, and delete is hidden when the
            // sharing rules lock it.
            if (key != null) {
                KeyActions(vm, key, runner, canDelete = !sharing.locked, onSaved,
                    onMessage = { actionMsg = it })
            }
        }
        actionMsg?.let {
            // The banner shows as a success unless the message begins with "Falhou", which is the
            // prefix KeyActions gives a failed test. So "Chave funcionando." shows as ok.
            ResultBanner(it, it.startsWith("Falhou").not())
        }
        // A credential whose provider this installation does not allow is still shown and
        // editable, but the models card below is skipped.
        if (key != null && !key.allowed) {
            ResultBanner(
                "Esta instalação não usa ${key.providerLabel}: a chave fica guardada, sem uso.",
                ok = false,
            )
        }
        KeyCard(catalog, key, d, sharing.locked) { d = it }
        // Os modelos da chave, só quando a instalação usa a empresa dela.
        if (key != null && key.allowed) {
            KeyModelsCard(vm, key)
        }
        SectionCard(
            "Atende",
            glyph = FaGlyph.Building,
            subtitle = "A chave atribuída ao projeto vale antes da geral",
        ) {
            // Each callback copies only its own field, so switching to "all" keeps the marked
            // project set in the draft, and toInput ignores that set while all is true.
            ScopeChoice(vm, d.all, d.projects, { d = d.copy(all = it) }, { d = d.copy(projects = it) })
            sharing.notice?.let { InfoText(it) }
        }
        // dirty compares the draft with the loaded key. For example, an unchanged label, projects
        // {1, 2} against projectIds [2, 1] and no key typed compare equal, so nothing is dirty.
        // saved is always passed as false here.
        SaveActions(PendingEdit(
            dirty = d.changedFrom(key),
            busy = runner.busy,
            error = runner.error,
            saved = false,
            save = {
                runner.run {
                    // toInput runs inside runner.run, so its validation exceptions are raised
                    // there rather than during composition. The id returned by saveCredential goes
                    // to onSaved, while cancel passes the existing id, or null for a new key.
                    onSaved(vm.saveCredential(key?.id, d.toInput(key == null) { vm.canEditProject(it) }))
                }
            },
            cancel = { onSaved(key?.id) },
            saveLabel = if (isNew) "Cadastrar chave" else "Salvar",
        ))
    }
}

/** Há o que salvar: chave nova, ou rascunho que não bate com a chave atual. */
private fun KeyDraft.changedFrom(key: AiCredential?): Boolean =
    key == null || apiKey.isNotBlank() || apiSecret.isNotBlank() || label != key.label ||
        (all != (key.scope == "all")) || projects != key.projectIds.toSet()

/** Quantos projetos da chave quem edita não administra, e se ela é geral para quem não é superadmin. */
private fun sharingOf(vm: AdminViewModel, key: AiCredential?): KeySharing {
    // others counts the linked projects the editor cannot edit: with projectIds [1, 2, 3] and only
    // project 1 editable, others is 2.
    val others = (key?.projectIds ?: emptyList()).count { !vm.canEditProject(it) }
    // The flag is true only for a credential scoped to "all" when the viewer is not superadmin. A
    // new key gives 0 and false.
    return KeySharing(others, key?.scope == "all" && !vm.isSuperadmin)
}

/** Empresa, nome e chave; travados quando a chave não se altera por aqui. */
@Composable
private fun KeyCard(
    catalog: AiCatalog,
    key: AiCredential?,
    d: KeyDraft,
    locked: Boolean,
    onChange: (KeyDraft) -> Unit,
) {
    SectionCard(
        "Chave",
        glyph = FaGlyph.Key,
        subtitle = "Fica cifrada no servidor e nunca volta ao app",
    ) {
        // Da chave existente não muda a empresa.
        ProviderField(catalog, key, d.provider) { onChange(d.copy(provider = it)) }
        // When locked, the name stays visible but disabled, and the key inputs are replaced by an
        // explanation.
        Field(
            "Nome (ex.: Anthropic da Loja)",
            d.label,
            { onChange(d.copy(label = it)) },
            enabled = !locked,
        )
        if (!locked) {
            KeyFields(d, key == null, onChange)
        } else {
            InfoText("O nome e a chave só mudam por quem administra todos os projetos dela (ou pelo superadmin).")
        }
    }
}

/** Monta o corpo da API a partir do rascunho, validando o que engana. */
internal fun KeyDraft.toInput(
    isNew: Boolean,
    administers: (Long) -> Boolean,
): AiCredentialInput {
    // The checks run in this order, so the first rule that fails supplies the message. A blank key
    // is an error only for a new credential, because on edit a blank key means keep the stored
    // one.
    if (label.isBlank()) throw IllegalArgumentException("Dê um nome à chave.")
    if (isNew && apiKey.isBlank()) throw IllegalArgumentException("Cole a chave da API.")
    // Chave do uso colada sem segredo só passa se já trouxer ponto.
    val wesIa = provider == "wesia"
    // For the "wesia" provider, a key pasted without a secret must already contain a dot:
    // "wai_abc" alone is rejected, while "wai_abc.xyz" passes and is sent with a null secret.
    if (wesIa && apiKey.isNotBlank() && apiSecret.isBlank() && !apiKey.contains('.'))
        throw IllegalArgumentException("Cole também o segredo do uso da Acme IA.")
    if (!all && projects.isEmpty())
        throw IllegalArgumentException("Escolha a quais projetos a chave atende.")
    // Só os projetos que quem edita administra.
    val allowed = if (all) emptyList() else projects.filter(administers)
    // The provider is sent only on creation and the label is trimmed. A blank key becomes null,
    // and a secret is sent only for "wesia", so a secret typed under another provider is dropped.
    return AiCredentialInput(
        provider = if (isNew) provider else null,
        label = label.trim(),
        apiKey = apiKey.ifBlank { null },
        apiSecret = if (wesIa && apiSecret.isNotBlank()) apiSecret else null,
        scope = if (all) "all" else "projects",
        projectIds = allowed,
    )
}

/** Chave colada e, quando o provedor pede, o segredo do uso. */
@Composable
private fun KeyFields(d: KeyDraft, isNew: Boolean, onChange: (KeyDraft) -> Unit) {
    // The "(vazio = manter)" suffix appears only when editing, where leaving the input empty keeps
    // the stored value.
    val keep = if (isNew) "" else " (vazio = manter)"
    // The "wesia" provider takes a usage key shown in clear plus a masked secret, and any other
    // provider takes one masked key. Every input is trimmed on each change, so pasted whitespace
    // never reaches toInput.
    if (d.provider == "wesia") {
        Field(
            "Chave do uso (wai_...)$keep",
            d.apiKey,
            { onChange(d.copy(apiKey = it.trim())) },
        )
        Field(
            "Segredo do uso$keep",
            d.apiSecret,
            { onChange(d.copy(apiSecret = it.trim())) },
            password = true,
        )
        InfoText(
            "Gerados no admin do Acme Finance (Acme IA → Usos). O preço de " +
                "cada chamada vem da própria Acme IA."
        )
    } else {
        Field(
            (if (isNew) "Chave da API" else "Chave nova$keep"),
            d.apiKey,
            { onChange(d.copy(apiKey = it.trim())) },
            password = true,
        )
    }
}

/**
 * The provider picker appears only for a new credential. An existing one returns before drawing
 * anything, so its provider cannot change from this form.
 */
@Composable
private fun ProviderField(
    catalog: AiCatalog,
    key: AiCredential?,
    provider: String?,
    onPick: (String) -> Unit,
) {
    // Da chave existente não muda a empresa.
    if (key != null) return
    // If the draft's provider id is not in the catalog, the field shows an empty label.
    val current = catalog.providers.firstOrNull { it.id == provider }
    // Picking an item reports its id and then closes the menu.
    SelectField("Empresa", current?.label ?: "") { close ->
        catalog.providers.forEach { p ->
            CompactMenuItem(text = { Text(p.label) }, onClick = { onPick(p.id); close() })
        }
    }
}

/**
 * Chooses the credential's scope. Only a superadmin sees the all-versus-marked toggle, so other
 * editors pick projects one by one unless the draft already has all set.
 */
@Composable
private fun ScopeChoice(
    vm: AdminViewModel,
    all: Boolean,
    projects: Set<Long>,
    onAll: (Boolean) -> Unit,
    onProjects: (Set<Long>) -> Unit,
) {
    if (vm.isSuperadmin) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            FilterChip(
                selected = all,
                onClick = { onAll(true) },
                label = { Text("Todos os projetos") },
                leadingIcon = null,
            )
            FilterChip(
                selected = !all,
                onClick = { onAll(false) },
                label = { Text("Só os projetos marcados") },
                leadingIcon = null,
            )
        }
    }
    // When all is selected the project chips are hidden, though the marked set remains in the
    // draft.
    if (all) return
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        rememberAdminProjects(vm).forEach { p ->
            val on = p.id in projects
            // Tapping a chip toggles its id: with {1, 2}, tapping 2 gives {1} and tapping 4 gives
            // {1, 2, 4}. Marked chips also show a check icon.
            FilterChip(
                selected = on,
                onClick = { onProjects(if (on) projects - p.id else projects + p.id) },
                label = { Text(p.name) },
                leadingIcon = if (on) {
                    { FaIcon(FaGlyph.Check, null) }
                } else null,
            )
        }
    }
}

/** Testar / apagar uma chave existente. Não substitui o botão Salvar. */
@Composable
private fun KeyActions(
    vm: AdminViewModel,
    key: AiCredential,
    runner: FormRunner,
    canDelete: Boolean = true,
    onSaved: (Long?) -> Unit,
    onMessage: (String) -> Unit,
) {
    // This state is not keyed on key and only controls whether the confirmation dialog is open.
    var confirmDelete by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.Top) {
        TextButton(
            onClick = {
                runner.run {
                    // The test runs through the runner passed from CredentialForm, so testing and
                    // saving go through the same FormRunner.
                    val r = vm.testCredential(key)
                    onMessage(
                        if (r.ok) "Chave funcionando."
                        // AiTestResult traz só o texto do erro; sem ele, pede outra tentativa.
                        else "Falhou: ${r.error ?: "tente de novo"}"
                    )
                }
            },
        ) { Text("Testar") }
        // Só apaga quem pode alterar a chave.
        if (canDelete) TextButton(onClick = { confirmDelete = true }) { Text("Apagar") }
    }
    if (confirmDelete) {
        ConfirmDialog(
            title = """Apagar a chave "${key.label}"?""",
            confirmLabel = "Apagar",
            onConfirm = {
                confirmDelete = false
                runner.run {
                    // After deletion, onSaved receives null, since the credential no longer has an
                    // id to return to.
                    vm.deleteCredential(key.id)
                    onSaved(null)
                }
            },
            onDismiss = { confirmDelete = false },
            text = "Os projetos que dependem só dela ficam sem IA. " +
                "O custo já registrado continua no relatório.",
        )
    }
}
