/*
 * Turns a text address like "path#field" into a typed AgentRoute value. parse splits off the
 * field, normalizes the path into lowercase segments, and dispatches on the first segment to the
 * inbox and admin helpers or to the tool table. Every address that fails a lookup or a numeric
 * conversion ends in unknown, which throws AgentUiError instead of returning a partial route.
 */
package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.agentui.AgentUiError
import br.com.pritetec.inbox.ui.admin.AdminTarget

/**
 * Tabela de rotas do agente: quebra um endereço (caminho#campo) numa rota.
 *
 * Nada aqui sabe o que é Compose. Um endereço que não bate com o formato
 * lança AgentUiError com a mensagem pra frente.
 */
sealed interface AgentRoute {
  /** Campo pra focar dentro da tela, se a rota pedir. */
  val field: String?

  /** inbox ou inbox/<vista>. */
  data class Inbox(val view: String?, override val field: String? = null) : AgentRoute

  /** inbox/pasta/<conta>/<id>. */
  data class Folder(
      val accountId: Long, val folderId: Long, override val field: String? = null
  ) : AgentRoute

  /** conversa/<id>. */
  data class Thread(val id: Long, override val field: String? = null) : AgentRoute

  /** rascunho/<id>. */
  data class Draft(val id: String, override val field: String? = null) : AgentRoute

  /**
   * sub is filled only for minha-conta/<sub>; root tools leave it null.
   */
  data class Tool(
      val kind: ToolKind, override val field: String? = null, val sub: String? = null
  ) : AgentRoute

  /**
   * tab holds an AdminTarget number; sub can only be set when id is also present, since it sits at
   * segment 3.
   */
  data class Admin(
      val tab: Int, val id: Long?, val sub: String?, override val field: String? = null
  ) : AgentRoute

  /**
   * Its iteration follows the declared order because it is a LinkedHashMap.
   */
  companion object {
    // config/<aba> → número da aba.
    val ADMIN_TABS: LinkedHashMap<String, Int> = linkedMapOf(
        "contas" to AdminTarget.ACCOUNTS,
        "projetos" to AdminTarget.PROJECTS,
        "categorias" to AdminTarget.CATEGORIES,
        "filtros" to AdminTarget.RULES,
        "assinaturas" to AdminTarget.SIGNATURES,
        "respostas" to AdminTarget.TEMPLATES,
        "ia" to AdminTarget.AI,
        "contatos" to AdminTarget.CONTACTS,
        "bloqueios" to AdminTarget.BLOCKS,
        "usuarios" to AdminTarget.USERS,
        "equipe" to AdminTarget.AUDIT
    )

    // Sub‑rotas aceitas em config/contas/<id>/<sub> e config/projetos/<id>/<sub>.
    val ACCOUNT_SUBS = listOf("geral", "conexao", "assinatura", "aparencia")
    /**
     * Checked only when the tab is PROJECTS; every other tab except ACCOUNTS rejects any sub.
     */
    val PROJECT_SUBS = listOf("dados", "mailer", "assinatura", "aparencia", "conector")

    /** Sub‑rotas aceitas em minha-conta/<sub>. */
    val MY_ACCOUNT_SUBS = listOf("dados", "assinatura", "agentes")

    /**
     * Maps the Portuguese path segment to the view key stored in Inbox.view.
     */
    private val VIEWS = mapOf(
        "unificada" to "unified",
        "nao-lidas" to "unread",
        "sem-resposta" to "unanswered",
        "atribuidas" to "assigned"
    )

    private val TOOLS = mapOf(
        "saida" to ToolKind.Outbox,
        "minha-conta" to ToolKind.MyAccount,
        "aparencia" to ToolKind.Appearance,
        "atalhos" to ToolKind.Shortcuts,
        "respostas-ia" to ToolKind.AiReplies
    )

    /** Quebra "caminho#campo" numa rota; o caminho vira minúsculas. */
    fun parse(address: String): AgentRoute {
      // Splits only at the first '#', so later '#' characters stay inside the field; a blank field
      // becomes null and the field keeps its case.
      val (path, field) = address.trim().split('#', limit = 2).let {
        it[0] to it.getOrNull(1)?.trim()?.ifBlank { null }
      }
      // Blank segments are dropped, so "/inbox//nao-lidas/" yields ["inbox","nao-lidas"]. Segments
      // beyond those read are ignored.
      val parts = path.trim('/').split('/').filter { it.isNotBlank() }
          .map { it.lowercase() }
      // An empty path has no head and throws; unknown returns Nothing, so it fits in the elvis.
      return when (val head = parts.firstOrNull() ?: unknown(address)) {
        "inbox" -> inbox(parts, field, address)
        "conversa" -> AgentRoute.Thread(parts.id(1, address), field)
        "rascunho" -> AgentRoute.Draft(parts.getOrNull(1) ?: unknown(address), field)
        "config" -> admin(parts, field, address)
        // Ferramentas só na raiz; minha-conta aceita só as sub-rotas de MY_ACCOUNT_SUBS.
        else -> when {
          head in TOOLS && parts.size == 1 -> AgentRoute.Tool(TOOLS.getValue(head), field)
          // "minha-conta" alone is caught by the line above through TOOLS.
          head == "minha-conta" && parts.size == 2 && parts[1] in MY_ACCOUNT_SUBS ->
            AgentRoute.Tool(ToolKind.MyAccount, field, parts[1])
          else -> unknown(address)
        }
      }
    }

    private fun inbox(parts: List<String>, field: String?, address: String): AgentRoute {
      val sub = parts.getOrNull(1)
      return when {
        sub == null -> AgentRoute.Inbox(null, field)
        // Both ids are required; "inbox/pasta/3" throws.
        sub == "pasta" -> AgentRoute.Folder(parts.id(2, address), parts.id(3, address), field)
        sub in VIEWS -> AgentRoute.Inbox(VIEWS.getValue(sub), field)
        else -> unknown(address)
      }
    }

    private fun admin(parts: List<String>, field: String?, address: String): AgentRoute {
      // "config" alone looks up null, finds no tab and throws.
      val tab = ADMIN_TABS[parts.getOrNull(1)] ?: unknown(address)
      // A present but non-numeric id throws, so "config/contas/geral" is rejected. Example:
      // "Config/Contas/7/Conexao#Senha" gives Admin(ACCOUNTS, 7, "conexao", "Senha").
      val id = parts.getOrNull(2)?.let { it.toLongOrNull() ?: unknown(address) }
      val sub = parts.getOrNull(3)
      val subs = when (tab) {
        AdminTarget.ACCOUNTS -> ACCOUNT_SUBS
        AdminTarget.PROJECTS -> PROJECT_SUBS
        else -> emptyList()
      }
      // A missing sub always passes; any sub on a tab without a list fails.
      if (sub != null && sub !in subs) unknown(address)
      return AgentRoute.Admin(tab, id, sub, field)
    }

    // Número ausente ou inválido morre como unknown.
    private fun List<String>.id(index: Int, address: String): Long =
      getOrNull(index)?.toLongOrNull() ?: unknown(address)

    /**
     * The message carries the original untrimmed address.
     */
    private fun unknown(address: String): Nothing =
        throw AgentUiError("Endereço desconhecido: $address. Veja app_map.")
  }
}
