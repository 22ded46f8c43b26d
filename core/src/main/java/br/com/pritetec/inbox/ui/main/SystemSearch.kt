package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.agentui.SubTabRequest
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.admin.AdminTarget

import java.util.Locale

/**
 * Catálogo de ações do SISTEMA para a busca: telas de configuração, atalhos
 * e ações rápidas. A busca roda localmente contra este catálogo; o `go` de
 * cada ação é roteado pelo `AppNavigator.go`.
 */
object SystemSearch {
/**
 * The address is parsed each time the action runs, not when the catalog is built.
 */
private fun go(address: String): suspend AppNavigator.(MainViewModel) -> Unit =
    { go(AgentRoute.parse(address)) }

/**
 * With no accountId, the admin tab opens without a target account.
 */
private fun admin(tab: Int, accountId: Long? = null): suspend AppNavigator.(MainViewModel) -> Unit = { vm ->
    vm.openTool(ToolKind.Admin, AdminTarget(tab, accountId))
}

/** Ações fixas. `where` é o CAMINHO da tela; `keywords` são como o usuário
 * CHAMA a ação — assunto, sinônimo, termo popular. */
private val fixed: List<SystemAction> = listOf(
    SystemAction(
        "Nova mensagem", "Escrever um e-mail", FaGlyph.PenToSquare,
        "escrever criar novo email", { vm -> vm.newMessage() },
    ),
    SystemAction(
        "Configurar minha conta", "Minha conta → Dados", FaGlyph.CircleUser,
        "perfil nome cargo usuario", go("minha-conta"),
    ),
    SystemAction(
        "Agentes de IA conectados", "Minha conta → Agentes de IA", FaGlyph.Robot,
        "claude chatgpt mcp conector",
        { vm -> vm.app.agentScreen.subTab.value = SubTabRequest("minha-conta", 0, "agentes"); vm.openTool(ToolKind.MyAccount) },
    ),
    SystemAction(
        "Senha e aparelhos", "Minha conta → Segurança", FaGlyph.Shield,
        "trocar senha aparelhos sessoes desconectar",
        { vm -> vm.app.agentScreen.subTab.value = SubTabRequest("minha-conta", 0, "seguranca"); vm.openTool(ToolKind.MyAccount) },
    ),
    SystemAction(
        "Aparência", "Tema, fonte e densidade", FaGlyph.TextSize,
        "tema escuro claro fonte tamanho", go("aparencia"),
    ),
    SystemAction(
        "Atalhos de teclado", "Ver e mudar os atalhos", FaGlyph.Keyboard,
        "teclas teclado", go("atalhos"),
    ),
    SystemAction(
        "Saída", "Envios que ainda não saíram", FaGlyph.InboxOut,
        "fila envio enviando cancelar", go("saida"),
    ),
    SystemAction(
        "Adicionar conta de e-mail", "Contas e projetos → Nova conta", FaGlyph.CirclePlus,
        "nova caixa imap", admin(AdminTarget.ACCOUNTS, NEW_ACCOUNT_ID),
    ),
    SystemAction(
        "Contas de e-mail", "Contas e projetos → Contas", FaGlyph.Envelope,
        "caixas imap smtp", go("config/contas"),
    ),
    SystemAction(
        "Projetos", "Contas e projetos → Projetos", FaGlyph.Building,
        "site conector", go("config/projetos"),
    ),
    SystemAction(
        "Gerenciar contatos", "Contas e projetos → Contatos", FaGlyph.AddressCard,
        "agenda contato", go("config/contatos"),
    ),
    SystemAction(
        "Filtros", "Contas e projetos → Filtros", FaGlyph.Filter,
        "regras automatico mover", go("config/filtros"),
    ),
    SystemAction(
        "Respostas prontas", "Contas e projetos → Respostas prontas", FaGlyph.Bolt,
        "modelos template", go("config/respostas"),
    ),
    SystemAction(
        "Categorias", "Contas e projetos → Categorias", FaGlyph.Tag,
        "classificacao", go("config/categorias"),
    ),
    SystemAction(
        "Modelos de assinatura", "Contas e projetos → Assinaturas", FaGlyph.Signature,
        "assinatura rodape", go("config/assinaturas"),
    ),
    SystemAction(
        "Remetentes bloqueados", "Contas e projetos → Bloqueios", FaGlyph.Ban,
        "bloquear spam", go("config/bloqueios"),
    ),
    SystemAction(
        "Inteligência artificial", "Contas e projetos → IA", FaGlyph.Sparkles,
        "ia openai claude modelos chave", go("config/ia"),
    ),
    SystemAction(
        "Respostas da equipe", "Contas e projetos → Respostas da equipe", FaGlyph.ChartLine,
        "auditoria equipe", go("config/equipe"),
    ),
)

/** Normalizar para comparar: minúsculas SEM acentos ('automático' ≡ 'automatico'). */
private val ACCENTS = mapOf(
    'á' to 'a', 'à' to 'a', 'â' to 'a', 'ã' to 'a', 'ä' to 'a',
    'é' to 'e', 'ê' to 'e', 'è' to 'e',
    'í' to 'i', 'ì' to 'i',
    'ó' to 'o', 'ô' to 'o', 'õ' to 'o', 'ò' to 'o',
    'ú' to 'u', 'ü' to 'u', 'ù' to 'u',
    'ç' to 'c',
)

/**
 * Passed as accountId by the "Adicionar conta de e-mail" action on admin tab 0.
 */
private const val NEW_ACCOUNT_ID = -1L
/**
 * Default cap for find, also applied to blank queries.
 */
private const val MAX_RESULTS = 8

/**
 * Lowercasing runs before the accent map, so uppercase accented letters fold too, e.g. "ÁREA" →
 * "area".
 */
internal fun normalize(s: String): String =
    // lowercase em Locale.ROOT: no Locale TR, o 'I' maiúsculo vira 'ı'
    // (sem ponto) e quebraria o match ('Inbox' não casaria 'inbox')
    s.lowercase(Locale.ROOT).map { ACCENTS[it] ?: it }.joinToString("")

/** Ações disponíveis para o usuário atual. Inclui as dinâmicas: configurações
 * e assinatura de cada conta, a caixa de entrada de cada conta, as
 * configurações de cada projeto — e 'Usuários' só para superadmin. */
fun actions(vm: MainViewModel): List<SystemAction> {
    val user = vm.app.session.user
    // With no user in the session, the user is treated as not superadmin.
    val superadmin = user?.isSuperadmin == true
    val users = SystemAction(
        "Usuários", "Contas e projetos → Usuários", FaGlyph.UserGear,
        "equipe acesso papel", go("config/usuarios"),
    )
    val accounts = vm.app.accounts.value.flatMap { a ->
        val name = a.displayName?.takeIf { it.isNotBlank() } ?: a.email
        // Accounts without an "inbox" folder get no "Entrada" action, because listOfNotNull drops
        // the null.
        val inbox = a.folders.firstOrNull { it.specialUse == "inbox" }
        listOfNotNull(
            SystemAction(
                "Configurações da conta $name", "Contas e projetos → Contas",
                FaGlyph.Gear, a.email, go("config/contas/${a.id}"),
            ),
            // a âncora leva direto à seção de assinatura
            SystemAction(
                "Assinatura da conta $name", "Contas → Assinatura",
                FaGlyph.Signature, a.email, go("config/contas/${a.id}/assinatura#assinatura"),
            ),
            inbox?.let {
                SystemAction(
                    "Entrada · $name", "Abrir a caixa de entrada",
                    FaGlyph.Inbox, a.email, go("inbox/pasta/${a.id}/${it.id}"),
                )
            },
        )
    }
    // A project with no domain gets empty keywords and is only found by its title or path.
    val projects = vm.app.inbox.projects.value.map { p ->
        SystemAction(
            "Configurações do projeto ${p.name}", "Contas e projetos → Projetos",
            FaGlyph.Building, p.domain ?: "", go("config/projetos/${p.id}"),
        )
    }
    // The order matters: fixed actions lead so they fill the blank-query list, then per-account
    // and per-project entries follow.
    return fixed + listOfNotNull(users.takeIf { superadmin }) + accounts + projects
}

/**
 * Ações que batem com a pergunta, em ordem de melhor match. Sem query (a
 * busca abriu mas o usuário não digitou) devolve as primeiras do catálogo.
 */
fun find(all: List<SystemAction>, query: String, limit: Int = MAX_RESULTS): List<SystemAction> {
    // The query goes through the same normalize as the action text, so "Automático" matches
    // "automatico".
    val q = normalize(query)
    // Only ' ' separates words. Runs of spaces yield empty pieces, which are dropped here.
    val words = q.split(' ').filter { it.isNotBlank() }
    // A blank query returns the first `limit` entries as they are. Because fixed actions come
    // first in actions(), these are the fixed catalog items.
    if (words.isEmpty()) return all.take(limit)
    // sortedBy is stable, so within each group the catalog order from actions() is kept. The
    // prefix test uses the whole normalized query, spaces included, so "nova m" ranks "Nova
    // mensagem" first.
    return all
        // cada palavra precisa aparecer em ALGUM lugar do texto de busca
        .filter { a ->
            val text = normalize("${a.title} ${a.where} ${a.keywords}")
            // Each word is a substring match, in any order, against title, path and keywords
            // together. For example, "apar senha" finds "Senha e aparelhos", and "conta" also hits
            // "contas".
            words.all { it in text }
        }
        // títulos que começam com a busca vêm primeiro
        .sortedBy { if (normalize(it.title).startsWith(q)) 0 else 1 }
        .take(limit)
}
}
