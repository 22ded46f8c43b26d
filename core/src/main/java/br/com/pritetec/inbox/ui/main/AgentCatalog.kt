package br.com.pritetec.inbox.ui.main

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import br.com.pritetec.inbox.ui.admin.AdminTarget

/**
 * A carta de navegação que o agente recebe: JSON estático com os endereços
 * de tela e seção (e o que acontece em cada um) e os campos dos formulários,
 * além de uma descrição humana do endereço atual. Não carrega dado nenhum
 * do usuário.
 */
object AgentCatalog {

    /** Um endereço navegável e o que ele mostra. */
    private class Spot(val address: String, val what: String)

    /** Campos de um formulário aberto num endereço. `key` é o sufixo `#chave`
     *  do endereço; campos `secret` não são lidos nem preenchidos. */
    private class FieldInfo(
        val key: String,
        val label: String,
        /** Seção/aba onde o campo mora; null = a tela inteira é o formulário. */
        val sub: String?,
        val secret: Boolean = false,
    )

    /**
     * The joined sub lists are read from AgentRoute once, when this object is first initialized.
     * List order becomes the order of "addresses" in the JSON. Text in angle brackets stands for
     * ids, and square brackets mark optional parts; both are sent to the agent literally.
     */
    private val spots = listOf(
        Spot("inbox", "Tela principal (o que estiver escolhido)"),
        Spot("inbox/unificada", "Caixa unificada"),
        Spot("inbox/nao-lidas", "Não lidas de todas as Entradas"),
        Spot("inbox/sem-resposta", "Conversas sem resposta"),
        Spot("inbox/atribuidas", "Atribuídas a mim"),
        Spot("inbox/pasta/<accountId>/<folderId>", "Uma pasta de uma conta (ids em inbox_overview)"),
        Spot("conversa/<threadId>", "Abre a conversa no leitor"),
        Spot("rascunho/<draftId>", "Abre o rascunho numa aba do editor"),
        Spot("saida", "Saída (envios que ainda não saíram)"),
        Spot("config/contas[/<accountId>[/<sub>]]", "Contas; sub: ${AgentRoute.ACCOUNT_SUBS.joinToString()}"),
        Spot("config/projetos[/<projectId>[/<sub>]]", "Projetos; sub: ${AgentRoute.PROJECT_SUBS.joinToString()}"),
        Spot("config/categorias", "Categorias do projeto"),
        Spot("config/filtros", "Filtros (regras)"),
        Spot("config/assinaturas", "Modelos de assinatura"),
        Spot("config/respostas", "Respostas prontas"),
        Spot("config/ia", "IA (credenciais e modelos)"),
        Spot("config/contatos", "Agenda de contatos"),
        Spot("config/bloqueios", "Remetentes bloqueados"),
        Spot("config/usuarios", "Usuários (só superadmin)"),
        Spot("config/equipe", "Respostas da equipe"),
        Spot("minha-conta[/<sub>]", "Minha conta; sub: ${AgentRoute.MY_ACCOUNT_SUBS.joinToString()}"),
        Spot("aparencia", "Aparência do app"),
        Spot("atalhos", "Atalhos de teclado"),
    )

    /** Campos por endereço-base. Segredo só entra com `secret=true`
     *  (nunca lido/preenchido). */
    private val forms: Map<String, List<FieldInfo>> = mapOf(
        "config/contas/<accountId>" to listOf(
            FieldInfo("nome", "Nome de exibição", "geral"),
            FieldInfo("imap_host", "Servidor IMAP", "conexao"),
            FieldInfo("imap_porta", "Porta IMAP", "conexao"),
            FieldInfo("smtp_host", "Servidor SMTP", "conexao"),
            FieldInfo("smtp_porta", "Porta SMTP", "conexao"),
            FieldInfo("usuario", "Usuário", "conexao"),
            FieldInfo("senha", "Senha", "conexao", secret = true),
            FieldInfo("assinatura", "Assinatura (HTML)", "assinatura"),
        ),
        "config/projetos/<projectId>" to listOf(
            FieldInfo("nome", "Nome", "dados"),
            FieldInfo("dominio", "Domínio", "dados"),
            FieldInfo("mailer_namecode", "Namecode do WeS Mailer", "mailer"),
            FieldInfo("mailer_token", "Token do WeS Mailer", "mailer", secret = true),
            FieldInfo("assinatura", "Assinatura (HTML)", "assinatura"),
        ),
        "config/categorias (categoria aberta)" to listOf(
            FieldInfo("nome", "Nome", null),
            FieldInfo("descricao", "Descrição", null),
            FieldInfo("valores_formulario", "Valores do formulário", null),
            FieldInfo("palavras_chave", "Palavras-chave", null),
            FieldInfo("orientacao_ia", "Orientação para a IA", null),
        ),
    )

    /**
     * A fresh object is built on every call from static lists only.
     */
    fun json(): JsonObject = buildJsonObject {
        put("addresses", JsonArray(spots.map { s ->
            buildJsonObject {
                put("address", s.address)
                put("what", s.what)
            }
        }))
        // mapOf keeps insertion order, so forms go out in declaration order. Each key goes out
        // verbatim as "address", including the descriptive one for an open category.
        put("forms", JsonArray(forms.map { (where, fields) ->
            buildJsonObject {
                put("address", where)
                put("fields", JsonArray(fields.map { it.fieldJson() }))
            }
        }))
        // The example is base address, then sub, then "#" and the field key. Here account 12 uses
        // sub "assinatura" and key "assinatura".
        put("notes", "Campo: endereço + #chave (ex.: " +
            "config/contas/12/assinatura#assinatura). app_fill nunca salva; " +
            "segredos não são lidos nem preenchidos.")
    }

    /**
     * "sub" and "secret" are left out rather than sent as null or false. A missing "sub" means the
     * whole screen is the form, and a missing "secret" means the field is not secret.
     */
    private fun FieldInfo.fieldJson(): JsonObject = buildJsonObject {
        put("key", key)
        put("label", label)
        if (sub != null) put("sub", sub)
        if (secret) put("secret", true)
    }

    /** Descrição humana do endereço atual, para o agente situar o contexto. */
    fun describe(route: AgentRoute): String = when (route) {
        is AgentRoute.Inbox -> "a tela principal"
        is AgentRoute.Folder -> "uma pasta"
        is AgentRoute.Thread -> "uma conversa"
        is AgentRoute.Draft -> "um rascunho"
        is AgentRoute.Tool -> route.kind.title
        is AgentRoute.Admin -> listOfNotNull(
            adminTitle(route.tab),
            route.sub?.replaceFirstChar { it.uppercase() },
        ).joinToString(" → ")
    }

    // Título da aba de configuração pelo índice; índices fora da lista
    // caem em "Respostas da equipe".
    private fun adminTitle(tab: Int): String = when (tab) {
        AdminTarget.ACCOUNTS -> "Contas"
        AdminTarget.PROJECTS -> "Projetos"
        AdminTarget.CATEGORIES -> "Categorias"
        AdminTarget.SIGNATURES -> "Assinaturas"
        AdminTarget.TEMPLATES -> "Respostas prontas"
        AdminTarget.AI -> "IA"
        AdminTarget.BLOCKS -> "Bloqueios"
        AdminTarget.USERS -> "Usuários"
        // Index 8 has no branch, so it also gets the fallback title.
        AdminTarget.CONTACTS -> "Contatos"
        AdminTarget.RULES -> "Filtros"
        else -> "Respostas da equipe"
    }
}
