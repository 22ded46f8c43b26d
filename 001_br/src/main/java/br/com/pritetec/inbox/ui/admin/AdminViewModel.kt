package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.Account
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

    fun isSuperadmin(): Boolean = repo.isSuperadmin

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
                val pP = async { runCatching { repo.projects() } }
                val pC = async { runCatching { repo.categories() } }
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
                val projects = pP.await()
                val categories = pC.await()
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
    fun getAdminProjects(): List<AdminProject> = _state.value.projects

    /** `true` quando o usuário pode editar as categorias do projeto. */
    fun canEditProject(id: Long): Boolean = repo.canEditProject(id)

    /** Nome do projeto de uma conta (ou "Pessoal"). */
    fun projectName(id: Long?): String = id?.let { pid ->
        _state.value.projects.firstOrNull { it.id == pid }?.name
            ?: app.inbox.projects.value.firstOrNull { it.id == pid }?.name
            ?: "Projeto $pid"
    } ?: "Pessoal"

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
            val rows = ThunderbirdImportPlan.rows(accounts, existing, getAdminProjects())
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
