package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.Project

/**
 * Estado da árvore de pastas: seleção, pastas recolhidas, blocos, projetos,
 * pastas ocultas e o cursor de teclado.
 */
class FolderTree(
    val vm: MainViewModel,
    val selection: Selection,
    val collapsed: Set<String>,
    val toggle: (String) -> Unit,
    val blocks: List<List<Long>>,
    val projects: Map<Long, Project>,
    val hidden: List<Long> = emptyList(), // cada pasta oculta vira um bloco de um item em allBlocks
    val cursor: FolderCursor = FolderCursor(),
) {
    /**
     * This is recomputed on every read. Hidden folders follow the regular blocks as single-item
     * blocks, so hidden [7, 9] adds [7] and [9].
     */
    val allBlocks: List<List<Long>>
        get() = blocks + hidden.map { listOf(it) }
}
