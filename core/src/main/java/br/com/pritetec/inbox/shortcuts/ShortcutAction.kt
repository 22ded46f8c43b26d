/*
 * Catalogs the actions a shortcut can trigger, one enum constant per action. Each constant carries
 * a display label, the ShortcutGroup it is listed under, one or more default KeyChords and a list
 * flag. The constants are declared in blocks by group, so reading the entries in declaration order
 * gives each group's actions together. The derived key lowercases only the first letter of the
 * constant name, so NewMessage yields "newMessage", and renaming a constant changes its key.
 */
package br.com.pritetec.inbox.shortcuts

/**
 * Catálogo de ações que podem ser disparadas por um atalho, com a etiqueta, o grupo e as
 * combinações padrão de cada uma.
 */
enum class ShortcutAction(
    val label: String,
    val group: ShortcutGroup,
    val defaults: List<KeyChord>,
    /** Ações da lista de conversas. */
    val list: Boolean = false,
) {
    /**
     * Window-group constants leave list at its default of false; only the List-group constants
     * below pass list = true.
     */
    NewMessage(
        label = "Nova mensagem",
        group = ShortcutGroup.Window,
        defaults = listOf(KeyChord.ctrl("N")),
    ),
    /**
     * ToggleSidePanel and MaximizeSidePanel both use J through the ctrl factory and differ only by
     * shift = true. Reply and ReplyAll, and Search and Templates, are paired the same way.
     */
    ToggleSidePanel(
        label = "Abrir ou recolher o painel lateral",
        group = ShortcutGroup.Window,
        defaults = listOf(KeyChord.ctrl("J")),
    ),
    ToggleFolderColumn(
        label = "Abrir ou recolher a coluna de pastas",
        group = ShortcutGroup.Window,
        defaults = listOf(KeyChord.ctrl("B", shift = true)),
    ),
    MaximizeSidePanel(
        label = "Maximizar o painel lateral ou voltar ao tamanho normal",
        group = ShortcutGroup.Window,
        defaults = listOf(KeyChord.ctrl("J", shift = true)),
    ),
    /**
     * Refresh and Help use the plain KeyChord constructor instead of the ctrl factory, so their
     * defaults are bare F5 and F1.
     */
    Refresh(
        label = "Atualizar",
        group = ShortcutGroup.Window,
        defaults = listOf(KeyChord("F5")),
    ),
    /**
     * NextTab and PreviousTab keep two defaults each. PreviousTab reuses TAB with shift = true, so
     * adding shift to NextTab's TAB chord would make the two collide.
     */
    NextTab(
        label = "Próxima aba",
        group = ShortcutGroup.Window,
        defaults = listOf(KeyChord.ctrl("TAB"), KeyChord.ctrl("PAGE_DOWN")),
    ),
    PreviousTab(
        label = "Aba anterior",
        group = ShortcutGroup.Window,
        defaults = listOf(KeyChord.ctrl("TAB", shift = true), KeyChord.ctrl("PAGE_UP")),
    ),
    /**
     * FocusFolders through CycleSidePanel bind digits 1 to 4 through the ctrl factory, on both the
     * top row (DIGITn) and the keypad (NUMPADn). Label1 to Label4 bind the same keys without ctrl,
     * so the ctrl factory is what keeps the two sets apart.
     */
    FocusFolders(
        label = "Ir para a coluna de pastas",
        group = ShortcutGroup.Window,
        defaults = listOf(KeyChord.ctrl("DIGIT1"), KeyChord.ctrl("NUMPAD1")),
    ),
    FocusList(
        label = "Ir para a lista de e-mails",
        group = ShortcutGroup.Window,
        defaults = listOf(KeyChord.ctrl("DIGIT2"), KeyChord.ctrl("NUMPAD2")),
    ),
    FocusReader(
        label = "Ir para o e-mail aberto (leitura)",
        group = ShortcutGroup.Window,
        defaults = listOf(KeyChord.ctrl("DIGIT3"), KeyChord.ctrl("NUMPAD3")),
    ),
    /**
     * CycleSidePanel steps through opening, maximizing and closing, while ToggleSidePanel and
     * MaximizeSidePanel each cover a single step.
     */
    CycleSidePanel(
        label = "Painel lateral: abrir, maximizar e fechar (em sequência)",
        group = ShortcutGroup.Window,
        defaults = listOf(KeyChord.ctrl("DIGIT4"), KeyChord.ctrl("NUMPAD4")),
    ),
    CloseTab(
        label = "Fechar a aba",
        group = ShortcutGroup.Window,
        defaults = listOf(KeyChord.ctrl("W")),
    ),
    Quit(
        label = "Sair do WeS Inbox",
        group = ShortcutGroup.Window,
        defaults = listOf(KeyChord.ctrl("Q")),
    ),
    Search(
        label = "Buscar (campo do alto)",
        group = ShortcutGroup.Window,
        defaults = listOf(KeyChord.ctrl("K")),
    ),
    Help(
        label = "Ajuda",
        group = ShortcutGroup.Window,
        defaults = listOf(KeyChord("F1")),
    ),
    ToggleTheme(
        label = "Alternar o tema entre claro e escuro",
        group = ShortcutGroup.Window,
        defaults = listOf(KeyChord.ctrl("T")),
    ),

    /**
     * The Reading group binds R, R with shift and F through the ctrl factory. None of these
     * appears in the Window group above.
     */
    Reply(
        label = "Responder",
        group = ShortcutGroup.Reading,
        defaults = listOf(KeyChord.ctrl("R")),
    ),
    ReplyAll(
        label = "Responder a todos",
        group = ShortcutGroup.Reading,
        defaults = listOf(KeyChord.ctrl("R", shift = true)),
    ),
    FindInMessage(
        label = "Buscar no e-mail aberto",
        group = ShortcutGroup.Reading,
        defaults = listOf(KeyChord.ctrl("F")),
    ),

    /**
     * Delete and DeletePermanently share DELETE, and only shift = true separates them.
     */
    Delete(
        label = "Mover para a Lixeira (na Lixeira, excluir de vez)",
        group = ShortcutGroup.List,
        defaults = listOf(KeyChord("DELETE")),
        list = true,
    ),
    DeletePermanently(
        label = "Excluir de vez",
        group = ShortcutGroup.List,
        defaults = listOf(KeyChord("DELETE", shift = true)),
        list = true,
    ),
    SelectAll(
        label = "Selecionar todas as carregadas",
        group = ShortcutGroup.List,
        defaults = listOf(KeyChord.ctrl("A")),
        list = true,
    ),
    /**
     * NextThread and PreviousThread take the bare arrow keys. ExtendDown and ExtendUp add shift to
     * the same arrows.
     */
    NextThread(
        label = "Próxima conversa",
        group = ShortcutGroup.List,
        defaults = listOf(KeyChord("DOWN")),
        list = true,
    ),
    PreviousThread(
        label = "Conversa anterior",
        group = ShortcutGroup.List,
        defaults = listOf(KeyChord("UP")),
        list = true,
    ),
    ExtendDown(
        label = "Estender a seleção para baixo",
        group = ShortcutGroup.List,
        defaults = listOf(KeyChord("DOWN", shift = true)),
        list = true,
    ),
    ExtendUp(
        label = "Estender a seleção para cima",
        group = ShortcutGroup.List,
        defaults = listOf(KeyChord("UP", shift = true)),
        list = true,
    ),
    /**
     * Label1 to Label9 pass label, group and defaults positionally, in the constructor's order,
     * and only name list. Each binds digit n and keypad n with no modifier; for example, Label3
     * gets DIGIT3 and NUMPAD3.
     */
    Label1("Etiqueta 1 (liga/desliga nas selecionadas)", ShortcutGroup.List,
        listOf(KeyChord("DIGIT1"), KeyChord("NUMPAD1")), list = true),
    Label2("Etiqueta 2 (liga/desliga nas selecionadas)", ShortcutGroup.List,
        listOf(KeyChord("DIGIT2"), KeyChord("NUMPAD2")), list = true),
    Label3("Etiqueta 3 (liga/desliga nas selecionadas)", ShortcutGroup.List,
        listOf(KeyChord("DIGIT3"), KeyChord("NUMPAD3")), list = true),
    Label4("Etiqueta 4 (liga/desliga nas selecionadas)", ShortcutGroup.List,
        listOf(KeyChord("DIGIT4"), KeyChord("NUMPAD4")), list = true),
    Label5("Etiqueta 5 (liga/desliga nas selecionadas)", ShortcutGroup.List,
        listOf(KeyChord("DIGIT5"), KeyChord("NUMPAD5")), list = true),
    Label6("Etiqueta 6 (liga/desliga nas selecionadas)", ShortcutGroup.List,
        listOf(KeyChord("DIGIT6"), KeyChord("NUMPAD6")), list = true),
    Label7("Etiqueta 7 (liga/desliga nas selecionadas)", ShortcutGroup.List,
        listOf(KeyChord("DIGIT7"), KeyChord("NUMPAD7")), list = true),
    Label8("Etiqueta 8 (liga/desliga nas selecionadas)", ShortcutGroup.List,
        listOf(KeyChord("DIGIT8"), KeyChord("NUMPAD8")), list = true),
    Label9("Etiqueta 9 (liga/desliga nas selecionadas)", ShortcutGroup.List,
        listOf(KeyChord("DIGIT9"), KeyChord("NUMPAD9")), list = true),
    /**
     * ToggleMark takes SPACE and ENTER with no modifier. Send below uses ENTER through the ctrl
     * factory, both with and without shift, so all three ENTER chords stay distinct.
     */
    ToggleMark(
        label = "Marcar ou desmarcar a conversa onde está o cursor (também com Shift duas vezes seguidas)",
        group = ShortcutGroup.List,
        defaults = listOf(KeyChord("SPACE"), KeyChord("ENTER")),
        list = true,
    ),
    /**
     * Back is the only action bound to ESCAPE.
     */
    Back(
        label = "Limpar a seleção ou voltar para a lista",
        group = ShortcutGroup.List,
        defaults = listOf(KeyChord("ESCAPE")),
        list = true,
    ),

    /**
     * The Composer group sets no list flag. Send's two defaults differ only by shift.
     */
    Send(
        label = "Enviar",
        group = ShortcutGroup.Composer,
        defaults = listOf(KeyChord.ctrl("ENTER"), KeyChord.ctrl("ENTER", shift = true)),
    ),
    /**
     * Templates is K with ctrl and shift, which sits next to Search's K with ctrl only.
     */
    Templates(
        label = "Buscar respostas prontas",
        group = ShortcutGroup.Composer,
        defaults = listOf(KeyChord.ctrl("K", shift = true)),
    ),
    InsertSignature(
        label = "Inserir assinatura",
        group = ShortcutGroup.Composer,
        defaults = listOf(KeyChord.ctrl("S", shift = true)),
    ),

    /**
     * FontBigger has three defaults, EQUALS, PLUS and ADD, all through the ctrl factory.
     */
    FontBigger(
        label = "Aumentar a fonte da área em foco",
        group = ShortcutGroup.Font,
        defaults = listOf(KeyChord.ctrl("EQUALS"), KeyChord.ctrl("PLUS"), KeyChord.ctrl("ADD")),
    ),
    /**
     * FontSmaller has two defaults, MINUS and SUBTRACT, so each can shrink the font.
     */
    FontSmaller(
        label = "Diminuir a fonte da área em foco",
        group = ShortcutGroup.Font,
        defaults = listOf(KeyChord.ctrl("MINUS"), KeyChord.ctrl("SUBTRACT")),
    ),
    /**
     * FontReset uses DIGIT0 and NUMPAD0 through the ctrl factory; no Label constant binds digit 0.
     * The semicolon closes the constant list, which lets the key member follow.
     */
    FontReset(
        label = "Fonte padrão na área em foco",
        group = ShortcutGroup.Font,
        defaults = listOf(KeyChord.ctrl("DIGIT0"), KeyChord.ctrl("NUMPAD0")),
    );

    /** Identificador da ação: o nome com a primeira letra minúscula. */
    val key: String get() = name.replaceFirstChar { it.lowercase() }
}
