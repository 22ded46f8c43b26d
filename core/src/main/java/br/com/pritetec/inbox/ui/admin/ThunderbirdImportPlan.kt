package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.AccountCreateRequest
import br.com.pritetec.inbox.api.AccountSettings
import br.com.pritetec.inbox.api.AccountTestRequest
import br.com.pritetec.inbox.api.AccountTestResult
import br.com.pritetec.inbox.api.AdminProject
import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.data.AdminSuggestions
import br.com.pritetec.inbox.platform.ThunderbirdAccount
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Logica da importacao em lote das contas do Thunderbird, sem UI. Monta o
 * estado inicial das linhas a partir do que o dispositivo devolveu, e
 * orquestra o teste-de-login + criacao linha a linha, devolvendo o estado
 * final.
 */
internal object ThunderbirdImportPlan {

    /**
     * Estado inicial da importacao a partir da leitura do dispositivo:
     * - motivo de nao suporte -> Unsupported;
     * - email ja em [existingEmails] (minusculos) -> AlreadyRegistered;
     * - sem SMTP -> Skipped;
     * - senao -> Pending (so falta a senha).
     * Apenas as linhas Pending comecam selecionadas.
     */
    fun rows(
        accounts: List<ThunderbirdAccount>,
        existingEmails: Set<String>,
        adminProjects: List<AdminProject>,
    ): List<ImportRow> = accounts.map { account ->
        val registered = account.email.lowercase() in existingEmails
        val reason = account.unsupportedReason
        // Order sets precedence: an unsupported account is never marked AlreadyRegistered, and a
        // registered one is never Skipped.
        val status = when {
            reason != null -> ImportStatus.Unsupported(reason)
            registered -> ImportStatus.AlreadyRegistered
            account.smtp == null -> ImportStatus.Skipped("sem servidor de saída (SMTP)")
            else -> ImportStatus.Pending
        }
        ImportRow(
            account = account,
            selected = status == ImportStatus.Pending,
            projectId = AdminSuggestions.projectForEmail(account.email, adminProjects)?.id,
            status = status,
        )
    }

    /** Corpo do teste-de-login pelo servidor IMAP da conta. */
    fun testRequest(row: ImportRow): AccountTestRequest {
        // Throws if the account has no IMAP server.
        val imap = row.account.imap!!
        return AccountTestRequest(imap.host, imap.port, imap.tls, row.account.username, row.password)
    }

    /** Pedido de criacao da conta, com o TLS de cada um dos dois servidores. */
    fun createRequest(row: ImportRow): AccountCreateRequest {
        // Both servers must be present, or this throws.
        val imap = row.account.imap!!
        val smtp = row.account.smtp!!
        return AccountCreateRequest(
            email = row.account.email,
            displayName = row.account.displayName,
            projectId = row.projectId,
            imapHost = imap.host,
            imapPort = imap.port,
            imapTls = imap.tls,
            smtpHost = smtp.host,
            smtpPort = smtp.port,
            smtpTls = smtp.tls,
            username = row.account.username,
            password = row.password,
            signatureHtml = row.account.signatureHtml,
        )
    }

    /**
     * Processa a fila: para cada linha selecionada e importavel, testa o
     * login e so entao cria a conta. Sem senha a linha e pulada. Nao aborta
     * o lote numa recusa: cada linha e independente.
     * [onRow] notifica cada estado intermediario (a tela reflete na hora).
     */
    suspend fun run(
        rows: List<ImportRow>,
        test: suspend (AccountTestRequest) -> AccountTestResult,
        create: suspend (AccountCreateRequest) -> AccountSettings,
        onRow: (index: Int, row: ImportRow) -> Unit = { _, _ -> },
    ): List<ImportRow> {
        // Works on a copy, so the caller's list is untouched and result indices match the input.
        val current = rows.toMutableList()
        fun set(i: Int, row: ImportRow) {
            current[i] = row
            onRow(i, row)
        }
        current.indices.forEach { i ->
            val row = current[i]
            // Unselected or non-importable rows are returned unchanged and never reported to
            // onRow.
            if (!row.selected || !row.importable) return@forEach
            // A whitespace-only password also counts as missing.
            if (row.password.isBlank()) {
                set(i, row.copy(status = ImportStatus.Skipped("informe a senha")))
                return@forEach
            }
            set(i, row.copy(status = ImportStatus.Testing))

            val refusal = loginRefusal(row, test)
            if (refusal != null) {
                set(i, row.copy(status = ImportStatus.LoginRefused(refusal)))
                return@forEach
            }

            set(i, row.copy(status = ImportStatus.LoginOk))
            set(i, created(row, create))
        }
        return current
    }

    /** Motivo da recusa do login, ou null se o servidor confirmou. */
    private suspend fun loginRefusal(
        row: ImportRow,
        test: suspend (AccountTestRequest) -> AccountTestResult,
    ): String? =
        try {
            if (test(testRequest(row)).ok) null else "o servidor não confirmou o login"
        } catch (e: CancellationException) {
            // Rethrows only if this coroutine itself was cancelled. A CancellationException from
            // inside the test, such as a timeout, becomes a refusal message instead of ending the
            // whole batch.
            currentCoroutineContext().ensureActive()
            ErrorMessages.forForm(e)
        } catch (e: Exception) {
            ErrorMessages.forForm(e)
        }

    /** Cria a conta e devolve a linha com o resultado (409 = ja cadastrada). */
    private suspend fun created(
        row: ImportRow,
        create: suspend (AccountCreateRequest) -> AccountSettings,
    ): ImportRow =
        try {
            val created = create(createRequest(row))
            // desmarca a linha e descarta a senha digitada
            row.copy(
                selected = false,
                password = "",
                status = ImportStatus.Created(created.id),
            )
        } catch (e: Exception) {
            // Same rule as the login test: a real cancellation ends the batch, and any other
            // CancellationException is recorded as this row's failure.
            if (e is CancellationException) currentCoroutineContext().ensureActive()
            val status = when {
                // The 409 check must come before the generic ApiException branch, or a duplicate
                // would show as Failed.
                e is ApiException && e.status == 409 -> ImportStatus.AlreadyRegistered
                e is ApiException -> ImportStatus.Failed(e.message)
                else -> ImportStatus.Failed(ErrorMessages.forForm(e))
            }
            // On failure the row keeps its selection and password, so running again retries it.
            row.copy(status = status)
        }
}
