package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import br.com.pritetec.inbox.api.AccountSettings
import br.com.pritetec.inbox.api.AccountTestRequest
import br.com.pritetec.inbox.data.AdminSuggestions
import br.com.pritetec.inbox.data.MailPresets
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FormRunner
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.MonoBlock
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/** Aviso exibido no cabeçalho quando a conta nova substitui outra caixa. */
const val REPLACE_NOTE =
    "A caixa nova recebe uma cópia do nome (se você não digitar outro), " +
        "da assinatura, da aparência, das etiquetas, dos filtros, dos bloqueios " +
        "e dos contatos desta, que é removida (o superadmin pode reativá-la em " +
        "até 30 dias). Pastas e conversas não passam: são da caixa antiga."

/**
 * Formulário de cadastro de uma conta de e-mail.
 *
 * @param replacing quando presente, a conta nova substitui esta caixa no projeto.
 */
@Composable
fun NewAccountForm(
    vm: AdminViewModel,
    onSaved: (AccountSettings) -> Unit,
    onCancel: () -> Unit,
    replacing: AccountSettings? = null,
) {
    // Dois executores: um para o teste de login, outro para o cadastro.
    val runner = rememberFormRunner()
    val tester = rememberFormRunner()

    var email by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    // Projeto sugerido pelo e-mail até ser escolhido à mão.
    var projectId by remember { mutableStateOf(replacing?.projectId) }
    /** Decidido à mão deixa de seguir o sugerido pelo e-mail. */
    var projectTouched by remember { mutableStateOf(replacing != null) }
    /** Usuário editado à mão deixa de seguir o e-mail preenchido acima. */
    var userTouched by remember { mutableStateOf(false) }
    /** Servidor escolhido à mão deixa de seguir o provedor do e-mail. */
    var hostsFromPreset by remember { mutableStateOf(true) }

    val fields = remember { ServerFields() }

    // Pastas devolvidas pelo último teste de login.
    var folders by remember { mutableStateOf<List<String>?>(null) }

    // Provedor conhecido para o domínio do e-mail, se houver.
    val preset = MailPresets.forEmail(email)

    fun onEmail(value: String) {
        // The trimmed e-mail is also copied into the username until the user edits that field.
        email = value.trim()
        if (!userTouched) fields.username = email
        // Sugere o projeto pelo e-mail enquanto não foi escolhido à mão.
        if (!projectTouched) {
            // projectForEmail may find nothing, which clears any earlier suggestion to null.
            projectId = AdminSuggestions.projectForEmail(email, vm.adminProjects)?.id
        }
        // Reaplica os servidores do provedor enquanto não foram editados à mão.
        if (hostsFromPreset) fields.applyPreset(email)
        // Pastas do teste anterior não valem para o e-mail novo.
        folders = null
    }

    // Testa o login IMAP com os dados atuais e lista as pastas.
    fun testar() {
        // Clearing first means a failed or running test never shows the folders of an earlier
        // login.
        folders = null
        tester.run {
            require(fields.password.isNotBlank()) { "informe a senha" }
            // An empty username falls back to the e-mail, so the test can run before the user
            // field is filled.
            val login = vm.repo.testAccount(
                AccountTestRequest(
                    fields.imapHost,
                    fields.imapPortInt(),
                    fields.imapTls,
                    fields.username.ifEmpty { email },
                    fields.password,
                ),
            )
            // Uma resposta sem "ok" é recusa, como na importação do Thunderbird.
            check(login.ok) { "o servidor não confirmou o login" }
            folders = login.folders
        }
    }

    // Cadastra a conta, recarrega o painel e devolve a conta criada.
    fun salvar() {
        runner.run {
            // This is only a minimal check for a non-blank e-mail that contains an '@'.
            require(email.isNotBlank() && email.contains('@')) { "Informe o e-mail." }
            require(fields.password.isNotBlank()) { "Informe a senha." }
            // A blank display name is sent as null. projectId may also be null when no project was
            // suggested or picked.
            val request = fields.createRequest(email, displayName.trim().ifEmpty { null }, projectId)
                .copy(replaceAccountId = replacing?.id)
            val saved = vm.repo.createAccount(request)
            // Reloading before onSaved lets the caller see the panel already listing the new
            // account.
            vm.reloadAll()
            onSaved(saved)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(Sections.gap)) {
        NewAccountHeader(replacing)

        // E-mail, nome de exibição e projeto da conta.
        SectionCard(
            "Conta",
            glyph = FaGlyph.Envelope,
            subtitle = "O e-mail, o nome que aparece para quem recebe e o projeto",
        ) {
            Field("E-mail", email, ::onEmail)
            // A provider marked unsupported shows its hint as an error. Other providers show it as
            // information.
            preset?.hint?.let { hint ->
                if (preset.unsupported) ErrorText(hint) else InfoText(hint)
            }
            Field("Nome de exibição", displayName, { displayName = it })
            ProjectChoice(vm, replacing, projectId) {
                projectId = it
                projectTouched = true
            }
            NoMailerWarning(vm, projectId)
            PersonalWarning(vm, projectId)
        }

        SectionCard(
            "Servidores",
            glyph = FaGlyph.Key,
            subtitle = "Preenchidos pelo e-mail quando o provedor é conhecido",
            footer = { InfoText("Use \"Testar login\" para conferir a senha antes de cadastrar.") },
        ) {
            ServerFieldsView(
                f = fields,
                passwordLabel = "Senha",
                onHostEdit = { hostsFromPreset = false },
                onUserEdit = { userTouched = true },
            )

            // Testing is blocked while saving, and saving is blocked while testing (canSave), so
            // the two never run together.
            TestLoginButton(tester, enabled = !runner.busy) { testar() }
            folders?.let { LoginFolders(it) }
        }

        // Login errors come from tester and appear here, apart from the save error carried by
        // runner.error.
        tester.error?.let { ResultBanner("Login recusado: $it", ok = false) }

        // Cadastrar não exige o teste de login, mas fica bloqueado enquanto ele roda.
        SaveActions(
            PendingEdit(
                dirty = !tester.busy && canSubmit(vm, email, projectId),
                busy = runner.busy || tester.busy,
                error = runner.error,
                saved = false,
                save = ::salvar,
                cancel = onCancel,
                saveLabel = "Cadastrar conta",
            ),
        )
    }
}

@Composable
private fun LoginFolders(folders: List<String>) {
    ResultBanner("Login ok. Pastas encontradas:", ok = true)
    // At most 40 names are listed. For example, 55 folders show the first 40 plus "… e mais 15".
    MonoBlock(folders.take(40) + if (folders.size > 40) listOf("… e mais ${folders.size - 40}") else emptyList())
}

/** Botão "Testar login": bloqueado enquanto [tester] roda. */
@Composable
private fun TestLoginButton(
    tester: FormRunner,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The button is also blocked by the caller's condition, here while the save runs.
    OutlinedButton(onClick = onClick, enabled = !tester.busy && enabled) {
        Text(if (tester.busy) "Testando…" else "Testar login")
    }
}

@Composable
private fun NewAccountHeader(replacing: AccountSettings?) {
    if (replacing == null) {
        PageHeader(
            title = "Nova conta",
            subtitle = "A caixa de e-mail que o Inbox vai sincronizar",
            glyph = FaGlyph.UserPlus,
        )
        // Returning here keeps the replacement header and REPLACE_NOTE out of a plain new-account
        // form.
        return
    }
    PageHeader(
        title = "Trocar a caixa ${replacing.email}",
        subtitle = "A caixa nova entra no projeto no lugar desta",
        glyph = FaGlyph.UserPlus,
    )
    InfoText(REPLACE_NOTE)
}

/** Seletor de projeto; numa troca de caixa o projeto é o da caixa antiga. */
@Composable
private fun ProjectChoice(
    vm: AdminViewModel,
    replacing: AccountSettings?,
    projectId: Long?,
    onPick: (Long?) -> Unit,
) {
    // When replacing, no selector is shown. projectId keeps the old box's project, and
    // projectTouched starts true, so typing an e-mail never overrides it.
    if (replacing == null) {
        ProjectSelector(vm, projectId, onPick)
    }
}
