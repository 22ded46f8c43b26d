package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import br.com.pritetec.inbox.api.Template

/** Editable auto-insert and everywhere flags of a template. */
class TemplateFlags(private val template: Template?) {

	/**
	 * With no template, autoInsert stays null while everywhere starts false.
	 */
	var autoInsert by mutableStateOf(template?.autoInsert)
	var everywhere by mutableStateOf(template?.everywhere ?: false)

	/**
	 * Uses the same defaults as the initial values, so untouched flags report unchanged.
	 */
	val changed: Boolean
		get() = autoInsert != template?.autoInsert ||
			everywhere != (template?.everywhere ?: false)

	fun reset() {
		autoInsert = template?.autoInsert
		everywhere = template?.everywhere ?: false
	}
}
