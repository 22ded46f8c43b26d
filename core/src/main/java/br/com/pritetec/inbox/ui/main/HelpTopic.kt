/*
 * Defines the fixed set of help topics, each pairing a title, a FaGlyph icon and a short detail
 * text.
 */
package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.ui.components.FaGlyph

/** Tópicos da ajuda interna. */
enum class HelpTopic(val title: String, val icon: FaGlyph, val detail: String) {
    /**
     * Declaration order sets each topic's ordinal and its place in entries, so reordering these
     * lines changes both.
     */
    Start("Primeiros passos", FaGlyph.House, "O que fica em cada parte da tela"),
    /**
     * The braced {Search} token is stored literally; this enum does no substitution.
     */
    Search("Busca", FaGlyph.MagnifyingGlass, "{Search}: conversas, contatos e telas do app"),
    Folders("Coluna de pastas", FaGlyph.FolderOpen, "Cliques, teclado e modo minimalista"),
    Reading("Leitura", FaGlyph.Envelope, "{FindInMessage} no e-mail, responder, seleção"),
    Shortcuts("Atalhos de teclado", FaGlyph.Keyboard, "Todos os atalhos (e onde mudar)"),
    Organize("Como organizar", FaGlyph.Tag, "Pastas, etiquetas, categorias e filtros"),
    Templates("Respostas prontas", FaGlyph.Bolt, "Variáveis e inserção automática"),
    Agents("Agentes de IA", FaGlyph.Robot, "Claude e ChatGPT no seu WeS Inbox"),
}
