package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import br.com.pritetec.inbox.api.AvatarLook
import br.com.pritetec.inbox.api.IconSource
import br.com.pritetec.inbox.api.LookPatch
import br.com.pritetec.inbox.ui.components.ProjectIcons

/**
 * Estado editável do visual, a partir do visual salvo.
 */
class LookForm(val saved: AvatarLook) {
    /** A escolha corrente. */
    var source by mutableStateOf(saved.source)
    var icon by mutableStateOf(saved.icon)
    var color by mutableStateOf(saved.color)

    /** Filtro da busca. */
    var query by mutableStateOf("")

    /** Prévia com as escolhas correntes. */
    val look: AvatarLook get() = saved.copy(icon = icon, color = color, source = source)

    /**
     * The search query is left out, so typing a filter alone never counts as a change.
     */
    val changed get() = source != saved.source || icon != saved.icon || color != saved.color

    /**
     * O patch a enviar, ou `null` se nada mudou.
     *
     * Falha se a origem for ícone e o ícone não estiver na galeria.
     */
    fun patchIfChanged(): LookPatch? {
        if (!changed) return null
        // The check only runs once something changed, so an unchanged saved look never throws.
        // Only a Glyph source must name a gallery icon.
        if (source == IconSource.Glyph && ProjectIcons.byName(icon) == null) {
            throw IllegalArgumentException("Escolha um ícone da galeria.")
        }
        // All three fields are sent even when only one of them changed.
        return LookPatch(icon = icon, color = color, source = source)
    }

    /** Volta ao visual salvo e limpa a busca. */
    fun reset() {
        source = saved.source
        icon = saved.icon
        color = saved.color
        query = ""
    }
}
