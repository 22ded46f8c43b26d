package br.com.pritetec.inbox.shortcuts

/** Grupo de ações, com o título exibido. */
enum class ShortcutGroup(val label: String) {
    Window("Janela e abas"),
    Reading("Leitura"),
    /**
     * Every ShortcutAction in this group, and only those, sets list = true.
     */
    List("Lista de conversas"),
    Composer("Editor de e-mail"),
    Font("Tamanho da fonte"),
}
