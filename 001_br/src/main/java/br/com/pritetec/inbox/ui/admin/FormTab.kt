package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.ui.components.FaGlyph

/** Uma aba identificada por [key]; [dirty] marca alterações pendentes. */
class FormTab(val key: String, val label: String, val icon: FaGlyph, val dirty: Boolean = false)
