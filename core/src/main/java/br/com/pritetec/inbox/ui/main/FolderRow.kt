package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.Folder

/** Como a árvore PLANIFICA os folders: a pasta + quanto deve ser recuada. */
class FolderRow(val folder: Folder, val depth: Int)
