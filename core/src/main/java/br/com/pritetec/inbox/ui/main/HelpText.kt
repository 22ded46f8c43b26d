/*
 * Builds the in-app help for each topic as titled sections of paragraphs, with a desktop variant
 * and a touch variant. The desktop sections are fixed lists held in the object and written with
 * {ActionName} placeholders. keys replaces each placeholder with the label the given ShortcutMap
 * reports for that ShortcutAction, so the text follows any rebinding. of picks the platform
 * variant, and detail picks the topic summary. Touch text is either written out in full or taken
 * from desktop sections by position. of never resolves placeholders itself, so each string needs a
 * separate keys call.
 */
package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.ShortcutMap

/**
 * As seções de ajuda como DADOS, com teclas em {NomeDaAção}: na hora de mostrar,
 * {Search} vira o que está amarrado AGORA ("Ctrl+K"). Mudou o atalho, o texto
 * segue sozinho.
 */
object HelpText {

    /** {NomeDaAçãoNoEnum} → rótulo atual do atalho. Sem atalho? "sem atalho". */
    private val KEY = Regex("\\{([A-Z][A-Za-z0-9]*)\\}")

    /**
     * Only names that start with an uppercase letter followed by letters or digits match, so
     * template variables such as {nome} or {contato.plano} pass through untouched. Each match is
     * looked up by exact enum name with a linear scan of ShortcutAction.entries.
     */
    fun keys(text: String, map: ShortcutMap): String = text.replace(KEY) { m ->
        val action = ShortcutAction.entries.firstOrNull { it.name == m.groupValues[1] }
        // There are three outcomes. A name with no enum entry keeps its braces, so {Foo} stays
        // "{Foo}". An entry whose label comes back null becomes "sem atalho". Otherwise the label
        // replaces the whole placeholder, braces included. The extra action == null test is needed
        // because the elvis fires both when action is null and when the label is null.
        action?.let { map.label(it) } ?: if (action == null) m.value else "sem atalho"
    }

    /** Seções do tópico (pares título → parágrafos), na plataforma. */
    fun of(topic: HelpTopic, touch: Boolean = false): List<Pair<String, List<String>>> =
        if (touch) touchOf(topic) else desktopOf(topic)

    // Resumo do tópico no toque; sem entrada aqui, vale o detail do tópico.
    private val TOUCH_DETAIL: Map<HelpTopic, String> = mapOf(
        HelpTopic.Search to "Conversas, contatos e telas do app",
        HelpTopic.Folders to "Toques, gaveta de pastas e modo minimalista",
        HelpTopic.Reading to "Buscar no e-mail, responder, seleção"
    )

    /**
     * Desktop Start sections, built once when the object is initialised. The Windows section has
     * no {Name} placeholders, so keys leaves its script line as written, with literal double
     * quotes and single backslashes after Kotlin escaping. A line such as "{NextTab} /
     * {PreviousTab}" holds two placeholders, and each is replaced on its own.
     */
    private val start: List<Pair<String, List<String>>> = listOf(
        "A tela" to listOf(
            "No alto: o menu ☰, a marca com o estado da conexão, a busca, os envios " +
                "esperando na Saída (quando há), Nova mensagem e o seu avatar (Minha conta, " +
                "Agentes de IA, preferências e sair).",
            "Abaixo, as abas: Projetos e Pessoal (fixas) e as abertas por você — cada e-mail " +
                "sendo escrito e cada tela (Contas e projetos, Saída, Minha conta…). Muitas " +
                "abas: ‹ › para rolar e “⌄ N abas” para ver todas.",
            "Colunas: pastas, lista de conversas, leitura e o painel da direita " +
                "(Contato, Usuário, Respostas, IA). Arraste a borda entre elas para mudar a " +
                "largura. « no alto das pastas ({ToggleFolderColumn}) e » no painel " +
                "({ToggleSidePanel}) recolhem essas colunas numa faixa estreita, para sobrar " +
                "espaço à lista e à leitura."
        ),
        "Teclas que valem em qualquer lugar" to listOf(
            "{Search} — busca (conversas, contatos e telas do app)",
            "{FindInMessage} — buscar palavras no e-mail aberto",
            "{NewMessage} — nova mensagem",
            "{ToggleTheme} — alterna o tema entre claro e escuro",
            "{NextTab} / {PreviousTab} — próxima / anterior aba (Projetos, Pessoal, e-mails e telas abertas)",
            "{FocusFolders} pastas · {FocusList} lista · {FocusReader} e-mail aberto · " +
                "{CycleSidePanel} painel lateral (abre, maximiza e fecha; aberto, Tab e " +
                "Shift+Tab passam pelos botões e Enter aciona)",
            "{Help} — esta ajuda"
        ),
        "Abrir o app com uma tecla (Windows)" to listOf(
            "Com o AutoHotkey (autohotkey.com, v2) você escolhe a tecla, inclusive com a " +
                "tecla Windows (Win+W substitui os Widgets). Crie um arquivo .ahk com a linha " +
                "abaixo e ponha um atalho dele na pasta Inicializar (Win+R › shell:startup):",
            "#w::Run EnvGet(\"LOCALAPPDATA\") \"\\WeS Inbox\\WeS Inbox.exe\"",
            "#w é Win+W; ^!w seria Ctrl+Alt+W. Fechado, o app abre; já aberto " +
                "(mesmo escondido na bandeja), a janela vem para a frente."
        )
    )

    /**
     * Section order matters here. touchSearch reuses the lines of the first section and appends
     * everything from the third section on. Inserting, removing or reordering the first two
     * sections therefore changes the touch help as well.
     */
    private val search: List<Pair<String, List<String>>> = listOf(
        "Onde buscar" to listOf(
            "Esta pasta — a lista aberta agora",
            "Projeto — todas as pastas do projeto (ou da conta pessoal), inclusive Enviados; " +
                "menos Lixeira e Spam",
            "Todas as caixas — todas as contas que você vê",
            "Contatos — a agenda: Enter abre o histórico de conversas com o contato",
            "Sistema — telas e ações do app: “configurar minha conta”, “adicionar conta”, " +
                "“assinatura da conta X”…"
        ),
        "Teclado" to listOf(
            "{Search} — vai para o campo de busca, de qualquer lugar",
            "Tab / Shift+Tab — troca onde buscar (Esta pasta → Projeto → Todas as caixas → " +
                "Contatos → Sistema)",
            "↑ ↓ — escolhe um resultado",
            "Enter — abre o resultado escolhido; sem escolha, leva a busca para a lista " +
                "(no Sistema, abre a primeira tela)",
            "Esc — fecha"
        ),
        "Na lista" to listOf(
            "A busca em andamento aparece como “termo” × no alto da lista: clique para limpar."
        ),
        "E-mails antigos (servidor)" to listOf(
            "A busca cobre o que já foi trazido de cada caixa (o primeiro acesso traz só os " +
                "últimos dias). Para o resto, “Procurar no servidor” no alto do resultado " +
                "(ou a última linha da busca do alto) busca no servidor de e-mail e traz só o " +
                "que faltava; “Buscar mais” continua.",
            "Histórico de conversas — o relógio ao lado do remetente (ou o botão no cartão do " +
                "contato): tudo o que você recebeu e enviou com o endereço, já buscando as " +
                "antigas no servidor. “Em todas as caixas” amplia.",
            "Histórico da thread — no ⋮ da conversa aberta: traz as mensagens antigas da " +
                "conversa que ainda faltam."
        )
    )

    /**
     * touchFolders keeps only the sections from index 2 on, currently "Mensagens antigas", and
     * puts its own "Toque" section in place of "Mouse" and the keyboard section. A new section
     * placed before index 2 would not reach touch; one placed after it would.
     */
    private val folders: List<Pair<String, List<String>>> = listOf(
        "Mouse" to listOf(
            "Clique no projeto ou na conta — abre a Entrada",
            "Clique duplo — abre ou fecha o bloco",
            "Ctrl+clique ou Shift+clique — alterna todas as pastas e o modo minimalista " +
                "(Entrada, principais, Enviados)",
            "⋮ — configurações, ordem, pastas minimalistas e nova pasta"
        ),
        "Teclado (com a coluna em foco: clique nela)" to listOf(
            "↑ ↓ — anda o cursor pontilhado pelos projetos, contas, pastas e ícones de pasta",
            "Enter — abre a caixa ou a pasta do cursor",
            "− — recolhe o projeto ou a conta do cursor",
            "+ — expande",
            "O que não aparece (modo minimalista, bloco recolhido) não entra na navegação."
        ),
        "Mensagens antigas" to listOf(
            "Rolou até o fim da pasta: as mais antigas vêm do servidor de e-mail sozinhas, " +
                "aos poucos, até “Início da caixa”."
        )
    )

    /**
     * Touch uses its own text from touchReading, so none of these key-bound lines reach touch.
     * {Label1} and {Label9} are the only label placeholders. The positions in between are covered
     * by the word "a" and are not listed.
     */
    private val reading: List<Pair<String, List<String>>> = listOf(
        "Buscar no e-mail" to listOf(
            "{FindInMessage} — abre a busca no e-mail aberto (não precisa clicar na leitura antes)",
            "Enter ou ↓ — próxima ocorrência; Shift+Enter ou ↑ — anterior",
            "Esc — fecha e tira as marcações"
        ),
        "Responder e organizar" to listOf(
            "{Reply} — responder; {ReplyAll} — responder a todos",
            "{Delete} — Lixeira; {DeletePermanently} — excluir de vez",
            "{Label1} a {Label9} — liga ou desliga a etiqueta daquela posição nas selecionadas",
            "Na Lixeira com o e-mail aberto, ele sai da lista e abre o que ficou no lugar."
        ),
        "Seleção na lista" to listOf(
            "{PreviousThread} {NextThread} — anda pela lista; {ExtendUp} {ExtendDown} — " +
                "estende a seleção",
            "{ToggleMark} ou Shift duas vezes seguidas — marca ou desmarca só a conversa do " +
                "cursor (as outras ficam)",
            "{SelectAll} ou a caixa no alto da lista — seleciona todas as visíveis",
            "Os filtros (Não lidas, etiqueta, busca) mudam só o que aparece: as " +
                "marcadas continuam marcadas."
        )
    )

    /**
     * Mixes two brace forms. {nome}, {projeto} and {contato.plano} start lowercase and survive
     * keys verbatim, while {Templates} is an action name and gets replaced. On touch this topic
     * goes through the generic filter in touchOf, which drops the {Templates} line because it
     * starts with "{" and keeps the other two.
     */
    private val templates: List<Pair<String, List<String>>> = listOf(
        "Em resumo" to listOf(
            "Respostas prontas são textos que entram no editor com um clique (ou sozinhas, no " +
                "começo ou no fim).",
            "Variáveis como {nome}, {projeto} e {contato.plano} são preenchidas com os dados da " +
                "conversa.",
            "{Templates} — buscar respostas prontas no editor"
        )
    )

    /**
     * Has no placeholders, so keys returns these lines unchanged and the touch filter removes
     * nothing. Both platforms show the same two sections.
     */
    private val agents: List<Pair<String, List<String>>> = listOf(
        "O que é" to listOf(
            "O seu Claude ou ChatGPT conectado ao WeS Inbox: lê, resume, organiza, escreve " +
                "rascunhos, envia (com espera na Saída, se você quiser) e controla o app aberto " +
                "— abrir telas, marcar conversas para você decidir."
        ),
        "Como conectar" to listOf(
            "Minha conta → Agentes de IA: copie o endereço do conector e cole no Claude ou no " +
                "ChatGPT.",
            "Na autorização, escolha o que o agente pode fazer. Dá para pausar, reduzir ou " +
                "desconectar depois."
        )
    )

    /**
     * On touch, Search, Folders and Reading get the shorter summary from TOUCH_DETAIL. Start and
     * every other topic on touch, and every topic on desktop, fall back to topic.detail.
     */
    fun detail(topic: HelpTopic, touch: Boolean): String =
        if (touch) TOUCH_DETAIL[topic] ?: topic.detail else topic.detail

    /**
     * Start, Search, Folders and Reading use their own touch builders. Any other topic is derived
     * from desktopOf by dropping lines whose first character is "{", such as "{Templates} —
     * buscar…". A line with a placeholder later in its text stays and still needs keys. A section
     * whose lines are all removed keeps its title with an empty list.
     */
    private fun touchOf(topic: HelpTopic): List<Pair<String, List<String>>> = when (topic) {
        HelpTopic.Start -> touchStart()
        HelpTopic.Search -> touchSearch()
        HelpTopic.Folders -> touchFolders()
        HelpTopic.Reading -> touchReading()
        // Demais tópicos: o mesmo texto do desktop, sem as linhas que começam com tecla.
        else -> desktopOf(topic).map { (t, lines) -> t to lines.filterNot { it.startsWith("{") } }
    }

    /**
     * Built anew on every call, unlike the desktop lists, which are built once. It holds no
     * placeholders, so keys leaves it unchanged.
     */
    private fun touchStart(): List<Pair<String, List<String>>> = listOf(
        "A tela" to listOf(
            "No alto: o menu ☰, a marca com o estado da conexão, a lupa da busca, Nova " +
                "mensagem e o seu avatar (Minha conta, Agentes de IA, preferências e sair).",
            "Abaixo, as abas: Projetos e Pessoal (fixas) e as abertas por você — cada e-mail " +
                "sendo escrito e cada tela (Contas e projetos, Saída, Minha conta…). Muitas " +
                "abas: ‹ › para rolar e ⌄ para ver todas.",
            "Uma coisa de cada vez: a lista de conversas; toque numa para ler e em " +
                "“Voltar à lista” (ou no Voltar do Android) para voltar. Ao lado, “Reduzir” " +
                "deixa do cabeçalho só o assunto e a data, para o e-mail ganhar a tela; " +
                "“Expandir” volta tudo.",
            "Painel (contato, usuário, respostas prontas, IA, histórico): « no canto direito " +
                "da linha do “Voltar à lista” e “Painel” no rodapé do e-mail sendo escrito; " +
                "abre por cima e fecha em “Fechar painel” ou no Voltar do Android. Escolher " +
                "uma resposta pronta ou usar o texto da IA leva ao editor e fecha o painel.",
            "Zoom: afaste dois dedos em qualquer tela para aumentar; o zoom fica e um dedo " +
                "arrasta para os lados, para cima e para baixo. No texto do e-mail, a pinça " +
                "amplia só o e-mail. Toque no aviso “Zoom” no alto para voltar ao normal.",
            "Pastas e caixas: o ícone de pasta no alto da lista abre a gaveta; escolher uma " +
                "caixa fecha a gaveta.",
            "Atualizar: puxe a lista ou o e-mail aberto para baixo (já no topo) para buscar " +
                "tudo de novo no servidor, como o F5 do computador. Também fica no menu ☰ › " +
                "Atualizar."
        )
    )

    /**
     * Yields four sections in this order. First comes "Onde buscar", with the same lines as the
     * first desktop section, then "Como usar". The last two come from search.drop(2), currently
     * "Na lista" and "E-mails antigos (servidor)". drop(2) skips the desktop "Onde buscar" and
     * "Teclado", so the where-to-search lines appear only once.
     */
    private fun touchSearch(): List<Pair<String, List<String>>> = listOf(
        "Onde buscar" to search.first().second,
        "Como usar" to listOf(
            "Toque na lupa no alto e digite: os resultados aparecem enquanto você escreve.",
            "Os lugares (Esta pasta, Projeto, Todas as caixas, Contatos, Sistema) ficam numa " +
                "faixa que rola de lado.",
            "Toque num resultado para abrir; “Mostrar todos na lista” leva a busca para a " +
                "lista."
        )
    ) + search.drop(2)

    /**
     * Yields "Toque" followed by folders.drop(2), which is currently just "Mensagens antigas". The
     * mouse and keyboard sections are left out because the touch gestures here replace both.
     */
    private fun touchFolders(): List<Pair<String, List<String>>> = listOf(
        "Toque" to listOf(
            "Ícone de pasta (no alto da lista) — abre a gaveta com os projetos, as contas " +
                "e as pastas",
            "Toque no projeto ou na conta — abre a Entrada",
            "Toque longo na conta e arraste — muda a ordem das contas (arrastar sem segurar " +
                "só rola a gaveta)",
            "⋮ — configurações, ordem, pastas minimalistas e nova pasta"
        )
    ) + folders.drop(2)

    /**
     * Fully independent of the desktop reading list, so edits to one do not carry over to the
     * other. It adds an "Imagens e anexos" section that the desktop text does not have.
     */
    private fun touchReading(): List<Pair<String, List<String>>> = listOf(
        "Buscar no e-mail" to listOf(
            "No ⋮ da conversa aberta: busca as palavras no e-mail e marca cada ocorrência."
        ),
        "Responder e organizar" to listOf(
            "Os botões no alto do e-mail: responder, encaminhar, arquivar, mover, etiquetas, " +
                "bloquear e Lixeira.",
            "Excluir de vez, sem passar pela Lixeira: no ⋮ do e-mail ou na lixeira vermelha " +
                "da barra das selecionadas.",
            "Na Lixeira com o e-mail aberto, ele sai da lista e abre o que ficou no lugar."
        ),
        "Seleção na lista" to listOf(
            "A caixa no alto da lista seleciona todas as visíveis.",
            "Os filtros (Não lidas, etiqueta, busca) mudam só o que aparece: as " +
                "marcadas continuam marcadas."
        ),
        "Imagens e anexos" to listOf(
            "Imagens de fora vêm bloqueadas: “Carregar imagens” mostra as do e-mail.",
            "Toque no anexo para abrir no aplicativo do celular; pinça para ampliar e-mails " +
                "largos."
        )
    )

    /**
     * Returns the stored lists themselves, so each call for the same topic yields the same
     * instance. Any topic outside the six listed gets an empty list. That emptiness carries
     * through touchOf's filter, so of returns no sections for such a topic on either platform.
     */
    private fun desktopOf(topic: HelpTopic): List<Pair<String, List<String>>> = when (topic) {
        HelpTopic.Start -> start
        HelpTopic.Search -> search
        HelpTopic.Folders -> folders
        HelpTopic.Reading -> reading
        HelpTopic.Templates -> templates
        HelpTopic.Agents -> agents
        // Demais tópicos ficam sem seções.
        else -> emptyList()
    }
}
