package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.IconSource

/**
 * Uma origem oferecida ao operador.
 *
 * `source == null` é a origem "padrão" do recurso.
 */
data class LookOption(
    val source: IconSource?,
    val label: String,
    /** Texto de apoio da linha. */
    val hint: String? = null,
)
