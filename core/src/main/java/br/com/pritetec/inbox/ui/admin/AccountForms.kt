/*
 * Builds the admin editing form for one mail account, with tabs for name and sync, connection,
 * signature and look. EditAccountForm keeps local edit state for the name, signature, server
 * fields and look, all seeded from the stored settings `s`. It judges dirtiness by building the
 * same patch a save would send and checking whether it is empty. Save and cancel go to an edit bar
 * through publishEdit, or render inline when no bar accepts them. Separately, signatureInUse
 * writes the hint that says whose signature outgoing mail actually carries.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.agentui.agentField
import br.com.pritetec.inbox.api.AccountPatch
import br.com.pritetec.inbox.api.AccountSettings
import br.com.pritetec.inbox.api.lookFor
import br.com.pritetec.inbox.api.ownLook
import br.com.pritetec.inbox.html.SignatureVariables
import br.com.pritetec.inbox.ui.SignatureEditor
import br.com.pritetec.inbox.ui.components.Avatar
import br.com.pritetec.inbox.editor.SignatureSlot
import br.com.pritetec.inbox.ui.components.CheckRow
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.FormButtons
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/**
 * Tab keys compared in the `when` below; any value other than the first three falls through to the
 * look tab.
 */
private const val ACCOUNT_GENERAL = "geral"
private const val ACCOUNT_CONNECTION = "conexao"
private const val ACCOUNT_SIGNATURE = "assinatura"
private const val ACCOUNT_LOOK = "aparencia"

/** Hint telling which signature this account's mail goes out with. */
fun signatureInUse(own: String, projectName: String?, projectTemplate: String?): String {
    // A project only counts as a fallback when it has both a name and a non-blank template; for
    // example, name "Vendas" with template "" gives null here.
    val project = if (projectName != null && !projectTemplate.isNullOrBlank()) projectName else null
    return when {
        // The account's own signature is checked first because it overrides the project's; with
        // own "x" and project "Vendas" the first branch wins.
        own.isNotBlank() && project != null ->
            "Em uso: esta assinatura (a do projeto $project não vale para esta conta enquanto esta existir)."
        own.isNotBlank() -> "Em uso: esta assinatura."
        // With own blank and project "Vendas" the mail uses the project signature; with own blank
        // and no project the final branch says mail goes out unsigned.
        project != null -> "Em branco: os e-mails desta conta usam a assinatura do projeto $project (em Projetos)."
        else -> "Em branco: os e-mails desta conta saem sem assinatura."
    }
}

/**
 * The per-account form: name, connection, signature and look tabs.
 * Save/cancel are published to the edit bar; when no bar takes them
 * they are shown inline below the tabs.
 */
@Composable
fun EditAccountForm(
    vm: AdminViewModel,
    s: AccountSettings,
    onRemoved: (String) -> Unit = {},
    onReplace: (() -> Unit)? = null,
) {
    // Tracks busy and error for the main save; the sync toggle uses its own runner so its failures
    // don't show here.
    val runner = rememberFormRunner()
    // Keyed on the settings object, so a new `s` (such as the one returned after a save) reseeds
    // the field and drops unsaved text.
    var displayName by remember(s) { mutableStateOf(s.displayName ?: "") }
    val signature = remember(s) { AccountSignatureForm(s) }
    val fields = remember(s) { ServerFields.of(s) }
    val look = rememberLookForm(s.ownLook())
    // Keyed on the account id rather than `s`, so the saved flag survives the settings refresh
    // that follows a save; any edit sets it back to false.
    var saved by remember(s.id) { mutableStateOf(false) }
    // Credentials can't be edited while the account's auth is blocked.
    val blocked = s.syncState == "auth_blocked"

    // Restores every part of the form from the stored settings `s`, not from the last saved local
    // values.
    val cancel: () -> Unit = {
        displayName = s.displayName ?: ""
        signature.reset()
        fields.reset(s)
        look.reset()
    }
    val save: () -> Unit = {
        runner.run {
            // The connection patch is built first and the signature fields are layered onto it,
            // while the look goes separately. saved is set only if saveAccount returns without
            // throwing.
            vm.saveAccount(s, signature.applyTo(accountPatch(s, displayName, fields)), look)
            saved = true
        }
    }

    // Any failure building the patch (e.g. a malformed port) counts as
    // dirty, so Cancel stays enabled.
    val connDirty = runCatching { !accountPatch(s, displayName, fields).isEmpty }.getOrDefault(true)
    // Applying the signature form to an empty patch leaves it empty only when the signature
    // matches what is stored.
    val signDirty = !signature.applyTo(AccountPatch()).isEmpty
    val dirty = connDirty || signDirty || look.changed
    // The pending edit is republished on every recomposition, so the bar always sees the current
    // dirty, busy and error state.
    val inBar =
        publishEdit(
            PendingEdit(
                dirty = dirty,
                busy = runner.busy,
                error = runner.error,
                saved = saved,
                save = save,
                cancel = cancel,
            ),
        )

    // Keyed on the account id, so the chosen tab persists across saves but returns to Geral when
    // another account is opened.
    var formTab by remember(s.id) { mutableStateOf(ACCOUNT_GENERAL) }
    // Lets the agent UI switch this form's tab through the same setter the tab row uses.
    AgentSubTab(vm, "conta", s.id) { formTab = it }
    // The last argument of each FormTab marks it as changed. For Geral, a stored null name with
    // typed "  " trims to "" and does not count.
    val tabs =
        listOf(
            FormTab(ACCOUNT_GENERAL, "Geral", FaGlyph.ArrowsRotate, displayName.trim() != (s.displayName ?: "")),
            // Only connection changes count here; the name belongs to Geral.
            FormTab(
                ACCOUNT_CONNECTION,
                "Conexão",
                FaGlyph.Key,
                runCatching { !accountPatch(s, s.displayName ?: "", fields).isEmpty }.getOrDefault(true),
            ),
            FormTab(ACCOUNT_SIGNATURE, "Assinatura", FaGlyph.Signature, signDirty),
            FormTab(ACCOUNT_LOOK, "Aparência", FaGlyph.Palette, look.changed),
        )
    Column(
        verticalArrangement = Arrangement.spacedBy(Sections.gap),
        horizontalAlignment = Alignment.Start,
    ) {
        AccountHeader(vm, s)
        FormTabs(tabs, formTab) { formTab = it }
        when (formTab) {
            ACCOUNT_GENERAL -> {
                // Editing the name clears the saved flag so "Salvo." disappears.
                AccountGeneralTab(vm, s, displayName) {
                    displayName = it
                    saved = false
                }
                RemoveAccountSection(vm, s, onRemoved, onReplace)
            }
            ACCOUNT_CONNECTION ->
                SectionCard(
                    "Conexão",
                    glyph = FaGlyph.Key,
                    subtitle = "Trocar senha, servidor IMAP ou usuário testa o login antes de salvar",
                ) {
                    // Credential inputs are disabled while the account's auth is blocked.
                    ServerFieldsView(
                        fields,
                        passwordLabel = "Nova senha (deixe vazio para manter)",
                        enabled = !blocked,
                    )
                }
            ACCOUNT_SIGNATURE ->
                AccountSignatureCard(vm, s, signature) { saved = false }
            else ->
                SectionCard(
                    "Aparência na coluna de pastas",
                    glyph = FaGlyph.Palette,
                    subtitle = "O ícone e a cor desta caixa",
                ) {
                    AccountLookSection(vm, s, look)
                }
        }
        // Inline fallback used only when no edit bar took the pending edit.
        if (!inBar) {
            runner.error?.let { ResultBanner(it, ok = false) }
            // "Salvo." shows only after a successful save when nothing has changed since.
            if (saved && !dirty) ResultBanner("Salvo.", ok = true)
            FormButtons(runner.busy, save, cancel)
        }
    }
}

/** Account tab Geral: display name, and sync status with its toggle. */
@Composable
private fun AccountGeneralTab(
    vm: AdminViewModel,
    s: AccountSettings,
    displayName: String,
    onRename: (String) -> Unit,
) {
    SectionCard(
        "Nome",
        glyph = FaGlyph.Envelope,
        subtitle = "Como a caixa aparece no app (vazio = o e-mail)",
    ) {
        // The same value and setter are exposed to the agent UI under the key "nome", so agent
        // edits follow the normal rename path.
        Field(
            "Nome de exibição",
            displayName,
            onRename,
            Modifier.fillMaxWidth()
                .agentField("nome", "Nome de exibição", displayName, onRename),
        )
    }
    SectionCard(
        "Sincronização",
        glyph = FaGlyph.ArrowsRotate,
        subtitle = syncSubtitle(vm, s),
    ) {
        AccountSyncStateView(vm, s)
        // Shown only when the stored settings carry an error message.
        s.lastError?.let { ResultBanner("Último erro: $it", ok = false) }
        SyncToggle(vm, s)
        NoMailerWarning(vm, s.projectId)
    }
}

/**
 * Wraps the signature editor in a section card. The card is also registered as an agent field, so
 * agent edits go through the same setter as typing.
 */
@Composable
private fun AccountSignatureCard(
    vm: AdminViewModel,
    s: AccountSettings,
    signature: AccountSignatureForm,
    onEdit: () -> Unit,
) {
    val sigSet = { v: String -> signature.text = v; onEdit() }
    SectionCard(
        "Assinatura",
        modifier = Modifier.agentField("assinatura", "Assinatura (HTML)", signature.text, sigSet),
        glyph = FaGlyph.Signature,
        subtitle = "A desta caixa vale antes da do projeto",
    ) {
        // Bound to this account's own signature override.
        AccountSignatureEditor(vm, s, signature, onEdit)
    }
}

@Composable
private fun AccountHeader(vm: AdminViewModel, s: AccountSettings) {
    // The avatar look is resolved from the admin project list together with the account.
    val look = vm.adminProjects.lookFor(s)
    PageHeader(
        s.email,
        vm.projectName(s.projectId),
        leading = { Avatar(look) },
    )
}

/**
 * Shows the formatted last sync time, or a never-synced message when the timestamp is null.
 */
private fun syncSubtitle(vm: AdminViewModel, s: AccountSettings): String =
    s.lastSyncAt?.let { "Última sincronização: ${vm.formatDate(it)}" } ?: "Ainda não sincronizou"

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SyncToggle(vm: AdminViewModel, s: AccountSettings) {
    // Separate from the form runner, so toggling sync never blocks or errors the main save.
    val syncRunner = rememberFormRunner()
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // The label and colour follow `s.syncEnabled`, so they change only once refreshed settings
        // arrive.
        Text(
            if (s.syncEnabled) "Sincronização ligada" else "Sincronização pausada",
            color = if (s.syncEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary,
        )
        OutlinedButton(
            onClick = { syncRunner.run { vm.toggleSync(s) } },
            enabled = !syncRunner.busy,
        ) {
            Text(if (s.syncEnabled) "Pausar sincronização" else "Retomar sincronização")
        }
    }
    syncRunner.error?.let { ErrorText(it) }
}

@Composable
private fun AccountSignatureEditor(
    vm: AdminViewModel,
    s: AccountSettings,
    form: AccountSignatureForm,
    onChange: () -> Unit,
) {
    // Each project value is taken from the admin list first and from the app's project list when
    // the admin entry or its field is null.
    val project = vm.adminProjects.firstOrNull { it.id == s.projectId }
    val appProject = vm.app.inbox.projects.value.firstOrNull { it.id == s.projectId }
    val user = vm.app.session.user
    val ctx =
        SignatureVariables(
            name = user?.name,
            jobTitle = user?.jobTitle,
            project = project?.name ?: appProject?.name,
            site = project?.domain ?: appProject?.domain,
            email = s.email,
        )
    // A null or blank template means there is no project fallback, which signatureInUse reports.
    val projectTemplate = project?.signatureTemplate ?: appProject?.signatureTemplate
    val onBody = { v: String ->
        form.text = v
        onChange()
    }
    // Receives the same setter as typing, so model-driven changes also mark the form as edited.
    UseSignatureModel(vm, s.id, onBody)
    SignatureEditor(
        "Assinatura da conta",
        form.text,
        onBody,
        ctx,
        platform = vm.platform,
        note =
            signatureInUse(
                own = form.text,
                // A blank project template means no fallback signature.
                projectName = project?.name ?: appProject?.name,
                projectTemplate = projectTemplate,
            ),
    )
    // Placement options are part of the same signature form and share the change callback.
    SignaturePlacementBoxes(form, onChange)
}

/** Em que tipos de mensagem a assinatura entra: uma caixa por tipo. */
@Composable
private fun SignaturePlacementBoxes(form: AccountSignatureForm, onChange: () -> Unit) {
    Text("Colocar a assinatura em", style = MaterialTheme.typography.labelLarge)
    SignatureSlot.entries.forEach { slot ->
        CheckRow(AccountSignatureForm.LABELS.getValue(slot), form[slot], { form[slot] = it; onChange() })
    }
}

/** The patch an account form save would send for these values: only
 *  the fields that differ from the stored settings. */
internal fun accountPatch(
    s: AccountSettings,
    displayName: String,
    f: ServerFields,
) = AccountPatch(
    displayName = displayName.trim().takeIf { it.isNotEmpty() && it != s.displayName },
    clearDisplayName =
        displayName.trim().isEmpty() && !s.displayName.isNullOrEmpty(),
    password = f.password.ifEmpty { null },
    imapHost = f.imapHost.takeIf { it != s.imapHost },
    imapPort = f.imapPortInt().takeIf { it != s.imapPort },
    imapTls = f.imapTls.takeIf { it != s.imapTls },
    smtpHost = f.smtpHost.takeIf { it != s.smtpHost },
    smtpPort = f.smtpPortInt().takeIf { it != s.smtpPort },
    smtpTls = f.smtpTls.takeIf { it != s.smtpTls },
    username = f.username.takeIf { it.isNotEmpty() && it != s.username },
)
