package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.AccountPatch
import br.com.pritetec.inbox.api.AccountSettings
import br.com.pritetec.inbox.api.AdminUser
import br.com.pritetec.inbox.api.AgendaContact
import br.com.pritetec.inbox.api.AiCatalog
import br.com.pritetec.inbox.api.AiCredential
import br.com.pritetec.inbox.api.AiCredentialInput
import br.com.pritetec.inbox.api.AiTestResult
import br.com.pritetec.inbox.api.AuditPage
import br.com.pritetec.inbox.api.BlockInput
import br.com.pritetec.inbox.api.BlockPreview
import br.com.pritetec.inbox.api.BlockRule
import br.com.pritetec.inbox.api.ContactPatch
import br.com.pritetec.inbox.api.Membership
import br.com.pritetec.inbox.api.SignatureModel
import br.com.pritetec.inbox.api.UserCreate
import br.com.pritetec.inbox.api.UserPatch
import br.com.pritetec.inbox.api.aiCatalog
import br.com.pritetec.inbox.api.aiCredentials
import br.com.pritetec.inbox.api.auditReplies
import br.com.pritetec.inbox.api.auditReply
import br.com.pritetec.inbox.api.blocks
import br.com.pritetec.inbox.api.contacts
import br.com.pritetec.inbox.api.createBlock
import br.com.pritetec.inbox.api.deleteBlock
import br.com.pritetec.inbox.api.previewBlock
import br.com.pritetec.inbox.api.createUser
import br.com.pritetec.inbox.api.deleteAiCredential
import br.com.pritetec.inbox.api.deleteContact
import br.com.pritetec.inbox.api.patchUser
import br.com.pritetec.inbox.api.saveAiCredential
import br.com.pritetec.inbox.api.setUserProjects
import br.com.pritetec.inbox.api.testAiCredential
import br.com.pritetec.inbox.api.updateContact
import br.com.pritetec.inbox.api.AdminCategory
import br.com.pritetec.inbox.api.AdminProject
import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.data.AdminRepository
import br.com.pritetec.inbox.data.LatestWins
import br.com.pritetec.inbox.data.SignatureModelRepository
import br.com.pritetec.inbox.data.TemplateRepository
import br.com.pritetec.inbox.platform.platformThunderbirdImporter
import br.com.pritetec.inbox.ui.PlatformActions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdminViewModel(
    val app: AppController,
    private val scope: CoroutineScope,
    val formatDate: (String) -> String =
        { iso -> iso.replace('T', ' ').take(16) + " UTC" },
    val platform: PlatformActions? = null,
) {
    val repo = AdminRepository(app)
    val signatureModels = SignatureModelRepository(app)
    val templates = TemplateRepository(app)

    /** Importador de contas da plataforma; `null` quando não há suporte. */
    val importer = platformThunderbirdImporter()

    private val _state = MutableStateFlow(AdminState())

    /** Estado da aba admin. */
    val state: StateFlow<AdminState> = _state.asStateFlow()

    private val _import = MutableStateFlow(ImportState())
    val import: StateFlow<ImportState> = _import.asStateFlow()

    val isSuperadmin: Boolean get() = repo.isSuperadmin

    /** Fila de cadastros desta aba; ao mudar, recarrega o repositório e a aba. */
    val registrations: RegistrationsViewModel =
        RegistrationsViewModel(app.api, app.alerts, scope, afterApprove = {
            repo.reload()
            reloadAll()
        })

    /** Dispara [reloadAll] em segundo plano e recarrega a fila de cadastros. */
    fun load() {
        // `reloadAll` is not awaited, and the registrations reload runs independently of it.
        scope.launch { reloadAll() }
        registrations.reload()
    }

    /** Serializa cargas: só a última confirma o resultado. */
    private val reloadOrder = LatestWins()

    /** Lê projetos e categorias em paralelo com as configurações de cada conta.
     *  Falhas PARCIAIS preservam o que já havia na tela. Um cancelamento que não vem
     *  desta coroutine vira erro na tela. */
    suspend fun reloadAll() {
        val turn = reloadOrder.ticket()
        _state.update { it.copy(loading = true, error = null) }
        try {
            coroutineScope {
                // Each `async` wraps its work in `runCatching`, so a failure travels as a `Result`
                // and does not cancel sibling work in this scope.
                val projectsAsync = async { runCatching { repo.projects() } }
                val categoriesAsync = async { runCatching { repo.categories() } }
                // Contas do inbox e modelos de assinatura: uma falha é ignorada.
                runCatching { app.inbox.refreshAccounts() }
                runCatching { signatureModels.load() }
                // Configurações de cada conta em paralelo; a falha de uma conta vira
                // linha com motivo, não some da lista.
                val rows = app.accounts.value
                    .map { acc -> async { accountRow(acc) } }
                    .awaitAll()
                // These are awaited after the account rows, so projects, categories and settings
                // all load concurrently.
                val projects = projectsAsync.await()
                val categories = categoriesAsync.await()
                // The results are published inside the commit, so an older load that finishes late
                // cannot overwrite a newer one. A skipped publish leaves `loading` true until the
                // newer load publishes.
                reloadOrder.commit(turn) {
                    publish(projects, categories, rows)
                }
            }
        } catch (e: CancellationException) {
            // If this coroutine was itself cancelled, this rethrows so cancellation propagates.
            // Only a cancellation raised from elsewhere falls through and is shown as an error.
            currentCoroutineContext().ensureActive()
            _state.update { it.copy(loading = false, error = ErrorMessages.forForm(e)) }
        } catch (e: Exception) {
            _state.update { it.copy(loading = false, error = ErrorMessages.forForm(e)) }
        }
    }

    private fun publish(
        projects: Result<List<AdminProject>>,
        categories: Result<List<AdminCategory>>,
        rows: List<AccountRow>,
    ) {
        _state.update { s ->
            val failure = projects.exceptionOrNull()
                ?: categories.exceptionOrNull()
            s.copy(
                loading = false,
                error = failure?.let { ErrorMessages.forForm(it) },
                projects = projects.getOrDefault(s.projects),
                accounts = rows,
                // Mantém keywords/formValues já carregados quando a nova lista não os traz.
                categories = categories.getOrNull()?.let { next ->
                    keepCategoryLists(next, s.categories)
                } ?: s.categories,
            )
        }
    }

    private suspend fun accountRow(acc: Account): AccountRow = try {
        AccountRow(account = acc, settings = repo.accountSettings(acc.id), settingsError = null)
    } catch (e: CancellationException) {
        // This rethrows when the load itself is cancelled. Any other cancellation becomes a failed
        // row, so the account stays in the list.
        currentCoroutineContext().ensureActive()
        AccountRow(account = acc, settings = null, settingsError = failureReason(e))
    } catch (e: Exception) {
        AccountRow(account = acc, settings = null, settingsError = failureReason(e))
    }

    private fun failureReason(e: Exception): String? = when {
        // A 403 or 404 is shown as a permission message. Other API errors show their own message,
        // which may be null.
        e is ApiException && (e.status == 403 || e.status == 404) -> "sem permissão para editar"
        e is ApiException -> e.message
        else -> ErrorMessages.forForm(e)
    }

    // A fresh category with `keywords == null` keeps the old keywords for the same id. Ids absent
    // from `fresh` are dropped, and new ids pass through unchanged.
    private fun keepCategoryLists(
        fresh: List<AdminCategory>,
        old: List<AdminCategory>,
    ): List<AdminCategory> = fresh.map { next ->
        old.firstOrNull { it.id == next.id }?.let { prev ->
            if (next.formValues == null || next.keywords == null) {
                next.copy(
                    formValues = next.formValues ?: prev.formValues,
                    keywords = next.keywords ?: prev.keywords,
                )
            } else next
        } ?: next
    }

    /** Substitui (ou acrescenta) a categoria na lista local. */
    fun rememberCategory(c: AdminCategory) {
        // The replaced category moves to the end of the list.
        _state.update { s ->
            s.copy(categories = s.categories.filterNot { it.id == c.id } + c)
        }
    }

    /** Projetos administráveis já carregados. */
    val adminProjects: List<AdminProject> get() = _state.value.projects

    /** `true` quando o usuário pode editar as categorias do projeto. */
    fun canEditProject(id: Long): Boolean = repo.canEditProject(id)

    /** Nome do projeto de uma conta (ou "Pessoal"). */
    fun projectName(id: Long?): String = id?.let { pid ->
        _state.value.projects.firstOrNull { it.id == pid }?.name
            ?: app.inbox.projects.value.firstOrNull { it.id == pid }?.name
            ?: "Projeto $pid"
    } ?: "Pessoal"

    /** Tira a categoria da lista local (depois de excluída no servidor). */
    fun forgetCategory(id: Long) {
        _state.update { s -> s.copy(categories = s.categories.filterNot { it.id == id }) }
    }

    // --- Contas e projetos -----------------------------------------------------------

    /** Salva a conta: o [patch] de conexão e assinatura mais o visual, se mudou; recarrega a aba. */
    suspend fun saveAccount(s: AccountSettings, patch: AccountPatch, look: LookForm) {
        val full = patch.copy(look = look.patchIfChanged())
        // Nada é enviado quando nada mudou.
        require(!full.isEmpty) { "Nada mudou." }
        repo.patchAccount(s.id, full)
        reloadAll()
    }

    /** Liga ou pausa a sincronização da conta (a partir de [s]) e recarrega a aba. */
    suspend fun toggleSync(s: AccountSettings) = toggleSyncAndReload(this, s)

    /** Testa o conector do projeto: se passou e as linhas de saída. */
    suspend fun testConnector(projectId: Long): Pair<Boolean, List<String>> {
        val r = repo.connectorTest(projectId)
        return r.ok to r.lines
    }

    /** Valida e cria (sem [model]) ou atualiza o modelo de assinatura; devolve o id salvo. */
    suspend fun saveSignatureModel(model: SignatureModel?, name: String, body: String): Long {
        require(name.isNotBlank()) { "Dê um nome ao modelo." }
        require(body.isNotBlank()) { "Escreva o modelo." }
        return signatureModels.save(model?.id, name, body).id
    }

    // --- IA --------------------------------------------------------------------------

    suspend fun loadAiCatalog(): AiCatalog = app.api.aiCatalog()

    suspend fun loadAiCredentials(): List<AiCredential> = app.api.aiCredentials()

    /** Cria (sem [id]) ou altera a chave de IA; devolve o id salvo. */
    suspend fun saveCredential(id: Long?, input: AiCredentialInput): Long =
        app.api.saveAiCredential(id, input).id

    suspend fun testCredential(key: AiCredential): AiTestResult = app.api.testAiCredential(key.id)

    suspend fun deleteCredential(id: Long) = app.api.deleteAiCredential(id)

    // --- Contatos, bloqueios, usuários, auditoria ------------------------------------

    suspend fun loadContacts(): List<AgendaContact> = app.api.contacts()

    /** Salva o contato com os campos sem espaços nas pontas. */
    suspend fun saveContact(c: AgendaContact, email: String, name: String, note: String) {
        app.api.updateContact(c.id, ContactPatch(email = email.trim(), name = name.trim(), note = note.trim()))
    }

    suspend fun deleteContact(c: AgendaContact) = app.api.deleteContact(c.id)

    suspend fun listBlocks(): List<BlockRule> = app.api.blocks()

    suspend fun previewBlock(input: BlockInput): BlockPreview = app.api.previewBlock(input)

    /** Cria o bloqueio; com [purge], apaga também as mensagens que já chegaram. */
    suspend fun createBlock(input: BlockInput, purge: Boolean): BlockRule =
        app.api.createBlock(input.copy(purgeExisting = purge))

    suspend fun deleteBlock(r: BlockRule) = app.api.deleteBlock(r.id)

    /**
     * Cria o usuário ([u] nulo) ou envia só os campos alterados e depois os projetos.
     * [status] "disabled"/"active" desativa ou reativa; nulo não mexe. Devolve o id.
     */
    suspend fun saveUser(
        u: AdminUser?,
        name: String,
        email: String,
        password: String,
        superadmin: Boolean,
        canPersonal: Boolean,
        status: String?,
        jobTitle: String,
        memberships: List<Membership>,
    ): Long? {
        val result = if (u == null) {
            app.api.createUser(
                UserCreate(name.trim(), email.trim(), password, jobTitle.trim().ifEmpty { null },
                    superadmin, if (canPersonal) true else null, memberships)
            )
        } else {
            val disabled = status?.let { it == "disabled" }
            app.api.patchUser(u.id, UserPatch(
                name = name.trim().takeIf { it != u.name },
                email = email.trim().takeIf { it != u.email },
                password = password.ifEmpty { null },
                jobTitle = jobTitle.trim().takeIf { it != (u.jobTitle ?: "") },
                isSuperadmin = superadmin.takeIf { it != u.isSuperadmin },
                canAddPersonalAccounts = canPersonal.takeIf { it != u.canAddPersonalAccounts },
                disabled = disabled?.takeIf { it != u.disabled },
            ))
            app.api.setUserProjects(u.id, memberships)
        }
        return result.id
    }

    /** Uma página das respostas da equipe; [before] pede a continuação. */
    suspend fun loadAudit(projectId: Long?, userId: Long?, before: Long? = null): AuditPage =
        app.api.auditReplies(projectId, userId, before)

    /** Texto completo de uma resposta da equipe. */
    suspend fun loadAuditReplyText(id: Long): String? = app.api.auditReply(id).text

    // --- Importar contas -------------------------------------------------------------

    /** Abre o assistente: descobre os perfis e lê o primeiro. */
    fun openImporter() {
        val imp = importer ?: return
        // A discovery failure is treated as no profiles found. The import state is replaced, not
        // merged.
        val found = runCatching { imp.findProfiles() }.getOrDefault(emptyList())
        _import.value = ImportState(profiles = found)
        found.firstOrNull()?.let { readProfile(it.path) }
    }

    /** Perfil escolhido no gerenciador de arquivos do SO. */
    fun pickOtherProfile() {
        val imp = importer ?: return
        // A null result leaves the current import state as it is.
        scope.launch { imp.pickProfileDir()?.let { readProfile(it) } }
    }

    fun readProfile(dir: String) {
        val imp = importer ?: return
        try {
            val accounts = imp.readAccounts(dir)
            // Emails are compared lowercased across admin rows and inbox accounts, so case
            // differences still count as existing.
            val existing = _state.value.accounts.map { it.account.email.lowercase() }
                .toSet() + app.inbox.accounts.value.map { it.email.lowercase() }
            val rows = ThunderbirdImportPlan.rows(accounts, existing, adminProjects)
            _import.update {
                it.copy(
                    profileDir = dir,
                    rows = rows,
                    error = if (accounts.isEmpty()) "Nenhuma conta de e-mail neste perfil." else null,
                    loaded = true,
                )
            }
        } catch (e: Exception) {
            _import.update {
                it.copy(profileDir = dir, rows = emptyList(), error = ErrorMessages.forForm(e), loaded = true)
            }
        }
    }

    // An out-of-range index leaves all rows unchanged.
    fun updateRow(index: Int, f: (ImportRow) -> ImportRow) {
        _import.update { s ->
            s.copy(rows = s.rows.mapIndexed { i, r -> if (i == index) f(r) else r })
        }
    }

    /** Executa o [ThunderbirdImportPlan] (teste e criação por conta, sem recarregar a cada uma) e
     *  recarrega a aba no fim. */
    fun runImport() {
        // `running` is set before launching, so a second call made before the launch starts
        // returns here.
        if (_import.value.running) return
        _import.update { it.copy(running = true) }
        scope.launch {
            try {
                // The rows are read once at launch. Per-row results are written back by index
                // through `onRow`.
                ThunderbirdImportPlan.run(
                    rows = _import.value.rows,
                    test = { repo.testAccount(it) },
                    create = { repo.createAccount(it, reload = false) },
                    onRow = { i, r -> updateRow(i) { r } },
                )
                // The repository is reloaded first, so the following `reloadAll` sees the new
                // accounts.
                repo.reload()
                reloadAll()
            } finally {
                _import.update { it.copy(running = false) }
            }
        }
    }

}
