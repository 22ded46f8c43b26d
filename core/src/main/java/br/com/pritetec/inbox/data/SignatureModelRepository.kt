package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.AccountPatch
import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.ProjectPatch
import br.com.pritetec.inbox.api.SignatureModel
import br.com.pritetec.inbox.api.SignatureModelInput
import br.com.pritetec.inbox.api.accountSettings
import br.com.pritetec.inbox.api.adminProjects
import br.com.pritetec.inbox.api.createSignatureModel
import br.com.pritetec.inbox.api.deleteSignatureModel
import br.com.pritetec.inbox.api.patchAccount
import br.com.pritetec.inbox.api.patchProject
import br.com.pritetec.inbox.api.patchSignatureModel
import br.com.pritetec.inbox.api.signatureModels
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.editor.AccountSignature
import java.util.LinkedHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Modelos de assinatura guardados no servidor, e a aplicação deles nos dois
 * lados de cada destino — a caixa (conta) e o projeto.
 */
class SignatureModelRepository(private val app: AppController) {

    private val _models = MutableStateFlow<List<SignatureModel>>(emptyList())
    val models: StateFlow<List<SignatureModel>> = _models.asStateFlow()

    private val api: ApiClient get() = app.api

    suspend fun load() {
        _models.value = api.signatureModels()
    }

    suspend fun save(id: Long?, name: String, body: String): SignatureModel {
        // Only the name is trimmed; the body is sent exactly as typed.
        val data = SignatureModelInput(name = name.trim(), body = body)
        // Sem id, cria. Com id, atualiza.
        val saved = if (id == null) api.createSignatureModel(data)
                    else api.patchSignatureModel(id, data)
        // Drops any entry with the same id before adding, so an edited model replaces its old copy
        // instead of appearing twice. The list is then sorted by lowercased name, so "beta" comes
        // before "Gama".
        _models.update { list ->
            (list.filterNot { it.id == saved.id } + saved).sortedBy { it.name.lowercase() }
        }
        return saved
    }

    suspend fun delete(id: Long) {
        api.deleteSignatureModel(id)
        // The local list changes only after the server call returns; if it throws, the model stays
        // listed.
        _models.update { list -> list.filterNot { it.id == id } }
    }

    /**
     * A assinatura de uma conta específica, com os dados dela no lugar dos
     * pontos do modelo.
     */
    fun translate(body: String, account: Account): String? {
        // The project comes from the inbox's loaded list; if it isn't there, null is passed as the
        // project.
        val project = account.projectId?.let { id -> app.inbox.projects.value.find { it.id == id } }
        return AccountSignature.fromModel(
            body,
            AccountSignature.variables(account.email, project, app.session.user),
        )
    }

    /**
     * Aplica o modelo em várias caixas. Uma que falha não desfaz as outras — e
     * o resultado diz **quais** caíram e **por quê**.
     */
    suspend fun apply(body: String, accountIds: Collection<Long>): ApplyResult {
        val out = ApplyResult()
        // Keeps accounts in the order they were patched, so the checks are reported in that same
        // order.
        val wanted = LinkedHashMap<Long, Pair<String, String>>() // id → (e-mail, html)

        // Ids with no matching entry in app.accounts are skipped and don't appear in the result.
        for (account in app.accounts.value.filter { it.id in accountIds }) {
            val html = translate(body, account)
            // An empty translation is never sent to the server.
            if (html == null) {
                out.failed += account.email to "o modelo fica vazio com os dados dela"
                continue
            }
            try {
                api.patchAccount(account.id, AccountPatch(signatureHtml = html))
                // Only accepted writes are recorded, so only they are read back; rejected ones are
                // already in failed.
                wanted[account.id] = account.email to html
            } catch (t: Throwable) {
                out.failed += account.email to ErrorMessages.forForm(t)
            }
        }

        // Confere lendo de volta do servidor: o que está gravado é o que se
        // pretendia gravar.
        for ((id, want) in wanted) {
            val (email, html) = want
            try {
                val stored = api.accountSettings(id).signatureHtml
                out.check(email, same(stored, html))
            } catch (t: Throwable) {
                out.failed += email to "gravou, mas não deu para conferir (${ErrorMessages.forForm(t)})"
            }
        }
        app.refreshStructure()
        return out
    }

    /**
     * Salva o mesmo modelo como **template do projeto**. Confere lendo de volta.
     */
    suspend fun applyToProjects(body: String, projects: Map<Long, String>): ApplyResult {
        val out = ApplyResult()
        val wanted = LinkedHashMap<Long, String>() // id → nome gravado
        for ((id, name) in projects) {
            try {
                api.patchProject(id, ProjectPatch(signatureTemplate = body))
                wanted[id] = name
            } catch (t: Throwable) {
                out.failed += name to ErrorMessages.forForm(t)
            }
        }
        // Lista de novo, nunca inferindo do que enviou.
        try {
            // One listing checks every project; if it fails, every written project is reported as
            // unverified.
            val stored = api.adminProjects().associateBy { it.id }
            // A project missing from the listing yields null, which counts as a mismatch.
            for ((id, name) in wanted) out.check(name, same(stored[id]?.signatureTemplate, body))
        } catch (t: Throwable) {
            for (name in wanted.values) {
                out.failed += name to "gravou, mas não deu para conferir (${ErrorMessages.forForm(t)})"
            }
        }
        app.refreshStructure()
        return out
    }

    /** A mesma assinatura, ignorando espaços nas pontas. */
    private fun same(stored: String?, wanted: String): Boolean =
        stored?.trim() == wanted.trim()
}
