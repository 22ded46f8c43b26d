/*
 * Compose admin forms for creating and editing a project. NewProjectForm keeps each field in local
 * state and hands it to createNewProject through a FormRunner, which runs the coroutine and
 * exposes busy and error. The WeS Mailer credentials go in a separate patch through applyMailer,
 * so a failure there yields only a warning text. EditProjectForm builds a ProjectForm from the
 * project and, when the user may edit, a look form. From both it derives one dirty flag and
 * publishes a PendingEdit whose result decides whether save actions and banners are drawn inline.
 * Tabs are switched by string keys, and each tab's dirty marker comes from the same form
 * comparisons.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.agentui.agentField
import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.AdminProject
import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.ProjectPatch
import br.com.pritetec.inbox.api.look
import br.com.pritetec.inbox.data.AdminSuggestions
import br.com.pritetec.inbox.html.SignatureVariables
import br.com.pritetec.inbox.ui.SignatureEditor
import br.com.pritetec.inbox.ui.components.Avatar
import br.com.pritetec.inbox.ui.components.CheckRow
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.FormRunner
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.MonoBlock
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.components.rememberFormRunner

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Seções do painel de edição de projeto (abas de FormTabs). */
private const val PROJECT_DATA = "dados"
/**
 * These are tab keys compared in EditProjectForm's when; PROJECT_CONNECTOR has no branch of its
 * own and reaches the connector card through else, as would any key not listed there.
 */
private const val PROJECT_MAILER = "mailer"
private const val PROJECT_SIGNATURE = "assinatura"
private const val PROJECT_LOOK = "aparencia"
private const val PROJECT_CONNECTOR = "conector"
private const val PROJECT_MEMBERS = "membros"

/**
 * Formulário de criação de projeto: dados, conector (gerado ali ou importado do
 * projeto que já existe) e, como opcional, o WeS Mailer — sem isso, as respostas
 * saem pelo SMTP de cada caixa.
 */
@Composable
fun NewProjectForm(
    vm: AdminViewModel,
    onCreated: (Long, Pair<String, String>?, String?) -> Unit,
    onCancel: () -> Unit,
) {
    // r runs the create call as a coroutine; its busy and error feed SaveActions below.
    val r = rememberFormRunner()
    val name = remember { mutableStateOf("") }
    val slug = remember { mutableStateOf("") }
    // Stays false until the slug field is edited by hand; after that, typing a name no longer
    // overwrites the slug.
    val slugTouched = remember { mutableStateOf(false) }
    val domain = remember { mutableStateOf("") }
    val importing = remember { mutableStateOf(false) }
    val secret = remember { mutableStateOf("") }
    val path = remember { mutableStateOf("") }
    val mailerCode = remember { mutableStateOf("") }
    val mailerToken = remember { mutableStateOf("") }

    Column(verticalArrangement = Arrangement.spacedBy(Sections.gap)) {
        PageHeader(
            title = "Novo projeto",
            subtitle = "Um site ou sistema atendido pelo Inbox",
            glyph = FaGlyph.Building,
        )

        SectionCard("Projeto", glyph = FaGlyph.Building, subtitle = "Nome, identificador e domínio") {
            Field(
                "Nome", name.value,
                {
                    name.value = it
                    // The slug follows the name through AdminSuggestions.slugify only while
                    // slugTouched is false.
                    if (!slugTouched.value) slug.value = AdminSuggestions.slugify(it)
                },
            )
            Field(
                "Slug (letras minúsculas, números e hífen)", slug.value,
                {
                    // Only lowercasing is applied here; other characters the label forbids are not
                    // filtered in this field.
                    slug.value = it.lowercase()
                    slugTouched.value = true
                },
            )
            Field("Domínio", domain.value, { domain.value = it }, placeholder = "loja.com.br")
        }

        SectionCard(
            "Conector", glyph = FaGlyph.Link, subtitle = "Gerado aqui, ou o que o projeto já tem",
        ) {
            CheckRow(
                "Já tenho segredo e caminho gerados no projeto",
                importing.value,
                { importing.value = it },
            )
            // Unticking hides these fields but keeps their text in state; importing itself is
            // passed to createNewProject with them.
            if (importing.value) {
                InfoText("Gerados no projeto por `php artisan wes-inbox:setup`. Deixe em branco o que não tiver.")
                // Trimmed on every change, so spaces pasted around the secret or path are dropped
                // before saving.
                Field(
                    "Segredo do conector (64 caracteres hex)", secret.value,
                    { secret.value = it.trim() }, password = true,
                )
                Field(
                    "Caminho do conector (40 caracteres)", path.value,
                    { path.value = it.trim() },
                )
            }
        }

        SectionCard(
            "WeS Mailer (opcional)", glyph = FaGlyph.PaperPlane,
            subtitle = "Sem ele, as respostas saem pelo SMTP de cada caixa",
        ) {
            // The namecode is trimmed while the token below is kept exactly as typed.
            Field("Namecode do WeS Mailer", mailerCode.value, { mailerCode.value = it.trim() })
            Field("Token do WeS Mailer", mailerToken.value, { mailerToken.value = it }, password = true)
        }

        // A local function, so it can be handed to PendingEdit as the reference ::save.
        fun save() {
            // Secret and path are sent only while the import box is ticked. O WeS Mailer não faz
            // parte da criação: vai por um PATCH em seguida, e a falha dele não perde o projeto.
            r.run {
                createNewProject(
                    vm, onCreated, mailerCode, mailerToken, slug, name, domain, secret, importing, path,
                )
            }
        }

        // The create action counts as dirty once the name has non-blank text; saved is always
        // false in this form.
        SaveActions(
            PendingEdit(
                dirty = name.value.isNotBlank(),
                busy = r.busy,
                error = r.error,
                saved = false,
                save = ::save,
                cancel = onCancel,
                saveLabel = "Criar projeto",
            ),
        )
    }
}

/** Aplica o WeS Mailer ao projeto recém-criado; devolve um aviso se falhar, ou null. */
internal suspend fun applyMailer(vm: AdminViewModel, id: Long, code: String, token: String): String? {
    // Returns null when the patch succeeds, or a user-facing warning built with
    // ErrorMessages.forForm when it throws.
    return try {
        vm.repo.patchProject(
            id,
            ProjectPatch(wesmailerNamecode = code, wesmailerToken = token),
        )
        // CancellationException extends Exception, so its catch must come first. ensureActive
        // rethrows if this coroutine's job is really cancelled; otherwise the exception is
        // reported like any other failure.
        null
    } catch (e: CancellationException) {
        // Só segue como erro comum se a corrotina não foi cancelada de fato.
        currentCoroutineContext().ensureActive()
        "Projeto criado, mas o WeS Mailer não foi aplicado: ${ErrorMessages.forForm(e)}. " +
            "Configure na edição do projeto."
    } catch (e: Exception) {
        "Projeto criado, mas o WeS Mailer não foi aplicado: ${ErrorMessages.forForm(e)}. " +
            "Configure na edição do projeto."
    }
}

/**
 * Painel de edição de um projeto, em abas: dados, WeS Mailer, assinatura,
 * aparência, membros (quando visíveis) e conector.
 */
@Composable
fun EditProjectForm(
    vm: AdminViewModel,
    p: AdminProject,
    onRemoved: ((String) -> Unit)? = {},
) {
    val r = rememberFormRunner()
    // Keyed on p, so a reloaded project object rebuilds the form and drops any edits not yet
    // saved.
    val f = remember(p) { ProjectForm(p) }
    val id = p.id
    // Keyed on id rather than p, so the flag survives the reload after a save and "Salvo." can
    // still be shown.
    val saved = remember(id) { mutableStateOf(false) }
    // Null when the user cannot edit the project; look changes then never count as dirty, and
    // ProjectLookSection receives null.
    val lf = if (vm.canEditProject(id)) rememberLookForm(p.look()) else null

    fun save() {
        // Validates the WeS Mailer fields, sends the data and the look in one PATCH and reloads the
        // tab, so the form is rebuilt from the saved project and is no longer dirty.
        r.run { saveEditedProject(f, lf, vm, saved) }
    }
    fun cancel() {
        // Cancel resets both forms; with no look form only the data form is reset.
        f.reset()
        lf?.reset()
    }
    // Dirty when the look form reports a change or the data form still yields a non-empty patch.
    val dirty = (lf?.changed ?: false) || !f.patch().isEmpty
    // publishEdit returns whether the edit is shown in a shared bar; when true, the inline Save
    // button and the banners at the bottom are left out.
    val inBar = publishEdit(
        PendingEdit(
            dirty = dirty,
            busy = r.busy,
            error = r.error,
            saved = saved.value,
            save = ::save,
            cancel = ::cancel,
        ),
    )

    // Keyed on id, so opening another project starts again on the data tab.
    val tab = remember(id) { mutableStateOf(PROJECT_DATA) }
    // AgentSubTab can switch the tab from outside through this callback.
    AgentSubTab(vm, "projeto", id) { tab.value = it }
    // A aba de membros só aparece para quem pode vê-los.
    val members = canSeeMembers(vm, id)
    val tabs = projectTabs(f, lf?.changed ?: false, members)

    Column(verticalArrangement = Arrangement.spacedBy(Sections.gap)) {
        PageHeader(
            title = p.name,
            subtitle = listOfNotNull(p.slug, p.domain, if (!p.active) "inativo" else null)
                .joinToString(" · "),
            avatar = { Avatar(p.look()) },
        )
        FormTabs(tabs, tab.value, { tab.value = it })
        when (tab.value) {
            PROJECT_DATA -> {
                SectionCard("Dados do projeto", glyph = FaGlyph.Building) {
                    // Each field writes through f.edit, which is what f.patch() and the tab dirty
                    // markers read back.
                    val rename = { v: String -> f.edit { name = v } }
                    Field(
                        "Nome", f.name, rename,
                        Modifier.fillMaxWidth().agentField("nome", "Nome", f.name, rename),
                    )
                    val redomain = { v: String -> f.edit { domain = v } }
                    Field(
                        "Domínio", f.domain, redomain,
                        Modifier.fillMaxWidth().agentField("dominio", "Domínio", f.domain, redomain),
                    )
                    CheckRow("Ativo", f.active, { v -> f.edit { active = v } })
                }
                // Passing null for onRemoved hides the removal section; the default empty lambda
                // still shows it.
                onRemoved?.let { RemoveProjectSection(vm, p, it) }
            }

            PROJECT_MEMBERS -> ProjectMembersSection(vm, id)

            PROJECT_SIGNATURE -> {
                SectionCard(
                    "Assinatura",
                    Modifier.agentField(
                        "assinatura",
                        "Assinatura (HTML)",
                        f.signature,
                        { v -> f.edit { signature = v } },
                    ),
                    FaGlyph.Signature,
                    "Das caixas do projeto que não têm a própria",
                ) { ProjectSignatureEditor(vm, f) }
            }

            PROJECT_MAILER -> MailerSection(f)

            PROJECT_LOOK -> {
                SectionCard(
                    "Aparência na coluna de pastas",
                    glyph = FaGlyph.Palette,
                    subtitle = "O ícone e a cor do projeto",
                ) {
                    ProjectLookSection(vm, p, lf)
                }
            }

            else -> {
                SectionCard(
                    "Conector", glyph = FaGlyph.Link,
                    subtitle = connectorSubtitle(vm, p),
                ) { ProjectButtons(vm, f, r, if (inBar) null else ::save) }
            }
        }
        if (!inBar) {
            r.error?.let { ResultBanner(it, ok = false) }
            // "Salvo." shows only while saved is set and nothing has changed since.
            if (saved.value && !dirty) ResultBanner("Salvo.", ok = true)
        }
    }
}

/**
 * Builds the tab list; the members tab appears only when members is true, and filterNotNull
 * removes its null slot.
 */
private fun projectTabs(f: ProjectForm, lookChanged: Boolean, members: Boolean): List<FormTab> =
    listOf(
        FormTab(PROJECT_DATA, "Dados", FaGlyph.Building, dirty = f.dataChanged()),
        FormTab(PROJECT_MAILER, "WeS Mailer", FaGlyph.PaperPlane, dirty = f.mailerChanged()),
        FormTab(
            PROJECT_SIGNATURE,
            "Assinatura",
            FaGlyph.Signature,
            dirty = f.signature.trimEnd() != f.p.signatureTemplate.orEmpty().trimEnd(),
        ),
        FormTab(PROJECT_LOOK, "Aparência", FaGlyph.Palette, dirty = lookChanged),
        if (members) FormTab(PROJECT_MEMBERS, "Membros", FaGlyph.UserGear) else null,
        FormTab(PROJECT_CONNECTOR, "Conector", FaGlyph.Link),
    ).filterNotNull()

/** As credenciais do WeS Mailer do projeto: namecode e token. */
@Composable
private fun MailerSection(f: ProjectForm) {
    SectionCard(
        "WeS Mailer", glyph = FaGlyph.PaperPlane,
        subtitle = "Envio das respostas pelo servidor de e-mail da empresa",
    ) {
        CheckRow("WeS Mailer ligado", f.mailer, { v -> f.edit { mailer = v } })
        // Namecode and token fields appear only while the switch is on.
        if (f.mailer) {
            val code = { v: String -> f.edit { namecode = v } }
            val codeModifier = Modifier.fillMaxWidth()
                .agentField("mailer_namecode", "Namecode do WeS Mailer", f.namecode, code)
            Field(
                "Namecode do WeS Mailer", f.namecode,
                code, codeModifier,
            )
            val token = { v: String -> f.edit { this.token = v } }
            // When a token is already configured, the label tells the user that leaving the field
            // empty keeps the stored one.
            Field(
                if (f.p.wesmailerConfigured) "Token do WeS Mailer (deixe vazio para manter)"
                else "Token do WeS Mailer",
                f.token,
                token,
                Modifier.fillMaxWidth()
                    .agentField("mailer_token", "Token do WeS Mailer", f.token, token, true),
                password = true,
            )
        }
    }
}

/** Subtítulo da seção Conector: a versão do kit, a última conferência e os recursos. */
private fun connectorSubtitle(vm: AdminViewModel, p: AdminProject): String {
    // Example: version "1.2", never checked, features [a, b] gives "Kit 1.2 · recursos: a, b";
    // each missing part simply drops out.
    val version = p.connectorVersion ?: "não respondeu ainda"
    val checked = p.connectorCheckedAt?.let { " · conferido em ${vm.formatDate(it)}" }.orEmpty()
    val features = if (p.features.isEmpty()) "" else " · recursos: ${p.features.joinToString(", ")}"
    return "Kit $version$checked$features"
}

/**
 * Assinatura-padrão do projeto: vale para as caixas dele sem assinatura
 * própria. `{nome}` e `{cargo}` de exemplo vêm do usuário logado.
 */
@Composable
private fun ProjectSignatureEditor(vm: AdminViewModel, f: ProjectForm) {
    val me = vm.app.session.user
    // An empty cleaned domain turns into null for site and for the fallback e-mail below.
    val domain = AdminSuggestions.cleanDomain(f.domain)
    // A primeira conta do projeto dá o e-mail de exemplo; sem ela, contato@ no domínio.
    val owner = vm.app.inbox.accounts.value.firstOrNull { it.projectId == f.p.id }
    val variables = SignatureVariables(
        name = me?.name,
        jobTitle = me?.jobTitle,
        project = f.name.trim(),
        site = domain.ifEmpty { null },
        email = owner?.email ?: domain.ifEmpty { null }?.let { "contato@$it" },
    )
    SignatureEditor(
        label = "Assinatura",
        value = f.signature,
        onChange = { v -> f.edit { signature = v } },
        vars = variables,
        note = projectSignatureNote(vm.state.collectAsState().value.accounts.map { it.account }, f.p.id),
        platform = vm.platform,
    )
}

/** O aviso da assinatura do projeto, com as contas dele que têm assinatura própria. */
private fun projectSignatureNote(accounts: List<Account>, projectId: Long): String {
    // Collects the e-mails of this project's accounts whose signature HTML is not blank; these are
    // named in the note as exceptions.
    val own = accounts
        .filter { it.projectId == projectId && !it.signatureHtml.isNullOrBlank() }
        .map { it.email }
    val base = "Vale para as contas do projeto sem assinatura própria. " +
        "{nome} e {cargo} são de quem responde (Minha conta)."
    // joinToString uses its default ", " separator between the e-mails.
    return if (own.isEmpty()) base else
        base + " Não vale para ${own.joinToString()}: têm assinatura própria (em Contas)."
}

/** Botões de salvar (quando fora da barra) e de testar o conector, com o resultado do teste. */
@Composable
private fun ProjectButtons(
    vm: AdminViewModel,
    f: ProjectForm,
    r: FormRunner,
    saveAction: (() -> Unit)?,
) {
    // A runner separate from r, so a connector test neither blocks nor reports through the save.
    val testRun = rememberFormRunner()
    val p = f.p
    // Holds the last test result as (ok, output lines), cleared when the project object changes.
    val out = remember(p) { mutableStateOf<Pair<Boolean, List<String>>?>(null) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        saveAction?.let { save ->
            OutlinedButton(onClick = save, enabled = !r.busy) {
                Text(if (r.busy) "Aguarde…" else "Salvar")
            }
        }
        OutlinedButton(
            onClick = { testRun.run { out.value = vm.testConnector(f.p.id) } },
            enabled = !testRun.busy,
        ) { Text(if (testRun.busy) "Testando…" else "Testar conector") }
    }
    testRun.error?.let { ResultBanner(it, ok = false) }
    out.value?.let { (ok, lines) ->
        ResultBanner(if (ok) "Conector ok" else "Conector com falha", ok = ok)
        // An empty output list is shown as "(sem saída)" so the block is never blank.
        MonoBlock(lines.ifEmpty { listOf("(sem saída)") })
    }
}
