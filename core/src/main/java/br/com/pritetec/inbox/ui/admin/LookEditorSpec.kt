package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.AvatarLook

/**
 * O que o editor de ícone precisa saber para editar um recurso.
 */
data class LookEditorSpec(
    val title: String,
    val subtitle: String?,
    val options: List<LookOption>,
    /** Identificador do editor. */
    val tag: String,
    /** Visual de fallback, opcional. */
    val fallback: AvatarLook? = null,
)
