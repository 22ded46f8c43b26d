package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.ui.components.FaGlyph

/** A folder node: title, glyph and unread count. */
class FolderNode(
    val title: String,
    val icon: FaGlyph,
    val unread: Int
)
