package br.com.pritetec.inbox.ui.admin

/** A template draft's HTML and the project it belongs to, if any. */
data class TemplateDraft(
	val projectId: Long?,
	val html: String,
)
