/*
 * Enumerates the search scopes that SearchRunner branches on, each carrying a label.
 */
package br.com.pritetec.inbox.ui.main

enum class SearchScope(val label: String) {
    Folder("Esta pasta"),
    Project("Projeto"),
    All("Todas as caixas"),
    Contacts("Contatos"),
    System("Sistema"),
}
