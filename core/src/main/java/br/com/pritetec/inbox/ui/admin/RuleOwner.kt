package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.MailRule
import br.com.pritetec.inbox.api.SessionExpiredException
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.ui.components.FaGlyph
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException

/** Um dono de regras: uma conta ou um projeto. */
data class RuleOwner(
    val scope: String,
    val accountId: Long?,
    val projectId: Long?,
    val label: String,
    /** Se o dono pode editar as suas regras. */
    val canEdit: Boolean,
) {
    /** Chave do dono: o projeto, no escopo de projeto, ou a conta. */
    val key: String
        get() = keyOf(scope, accountId, projectId)

    fun owns(r: MailRule): Boolean = keyOf(r.scope, r.accountId, r.projectId) == key

    companion object {
        /**
         * In project scope the account id is ignored. Any other scope string keys by account, and
         * a null id yields "account:null".
         */
        fun keyOf(scope: String, accountId: Long?, projectId: Long?): String =
            if (scope == "project") "project:$projectId" else "account:$accountId"

        fun keyOf(r: MailRule): String = keyOf(r.scope, r.accountId, r.projectId)
    }
}

internal const val RULES_OLD_SERVER = "O servidor ainda não tem filtros; atualize o servidor."

/** Ícone do seletor do responsável: projeto vs. conta. */
internal fun RuleOwner.icon(chosen: Boolean): FaGlyph =
    when {
        chosen -> FaGlyph.Check
        scope == "project" -> FaGlyph.Building
        else -> FaGlyph.Envelope
    }

private val OLD_SERVER_STATUS = setOf(404, 405, 501)

/**
 * Executa uma chamada de filtros e traduz as falhas em mensagens para o
 * usuário. Cancelamento e sessão expirada passam sem mudança.
 */
internal suspend fun <T> rulesCall(block: suspend () -> T): T =
    try {
        block()
    } catch (c: CancellationException) {
        // Must come before the generic catch, or coroutine cancellation would be rethrown as a
        // network error.
        throw c
    } catch (e: ApiException) {
        // Servidor antigo, ainda sem filtros: frase clara, não o status cru.
        if (e.status in OLD_SERVER_STATUS) {
            // Status and code are kept; only the message changes.
            throw ApiException(e.status, e.code, RULES_OLD_SERVER)
        }
        throw e
    } catch (e: SessionExpiredException) {
        // Listed before the generic catch so it is not turned into a network error.
        throw e
    } catch (e: SerializationException) {
        // Status 0 marks a failure without a usable reply. The parser message is cut to 120
        // characters.
        throw ApiException(0, "internal", "O servidor respondeu num formato inesperado: ${e.message.orEmpty().take(120)}")
    } catch (e: Exception) {
        throw ApiException(0, "network", "Não foi possível falar com o servidor agora. Confira a conexão e tente de novo.")
    }

/** Bloco reativo dos quatro catálogos que os filtros consultam. */
@Composable
internal fun rememberRuleContext(app: AppController): RuleContext {
    val projects by app.inbox.projects.collectAsState()
    val accounts by app.accounts.collectAsState()
    val labels by app.labels.labels.collectAsState()
    val categories by app.inbox.categories.collectAsState()
    // Rebuilt only when one of the four lists changes.
    return remember(projects, accounts, labels, categories) {
        RuleContext(RuleOwners.list(app, projects, accounts), accounts, labels, categories)
    }
}
