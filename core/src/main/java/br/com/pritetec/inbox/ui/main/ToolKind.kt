/*
 * Fixed set of tool kinds, each with its own Portuguese title string; the order of declaration
 * sets the ordinals.
 */
package br.com.pritetec.inbox.ui.main

enum class ToolKind(val title: String) {
    Outbox("Saída e envios recentes"),
    Admin("Contas e projetos"),
    Appearance("Aparência"),
    MyAccount("Minha conta"),
    Shortcuts("Atalhos de teclado"),
    TemplateHelp("Ajuda das respostas"),
    AiReplies("Respostas da IA"),
    Help("Ajuda"),
}
