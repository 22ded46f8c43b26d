package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.MultiNoun

/** How the confirm dialog presents what a manual run will target. */
data class ApplyTarget(
    val title: String,
    val icon: FaGlyph,
    val info: String,
    val label: String,
    val noun: MultiNoun,
    /** The `kind` tag a run through this target is recorded under. */
    val kind: String,
)
