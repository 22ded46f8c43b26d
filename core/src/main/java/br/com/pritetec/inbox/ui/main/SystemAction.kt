package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.ui.components.FaGlyph

/**
 * Uma ação fixa: título, local, ícone, palavras-chave e o bloco que a executa.
 */
class SystemAction(
    val title: String,
    val where: String,
    val icon: FaGlyph,
    val keywords: String = "",
    val run: suspend AppNavigator.(MainViewModel) -> Unit,
)
