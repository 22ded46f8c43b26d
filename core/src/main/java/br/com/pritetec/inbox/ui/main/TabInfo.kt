package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.ui.components.FaGlyph

// One rendered tab: title, icon, optional status and close tag.
internal class TabInfo(
    val title: String,
    val icon: FaGlyph,
    val status: String?,
    val selected: Boolean,
    val closeTag: String?,
)
