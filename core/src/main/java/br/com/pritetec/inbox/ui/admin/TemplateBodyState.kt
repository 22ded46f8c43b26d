/*
 * Keeps a template body either in the rich editor or as TemplateSource text, converting between
 * the two when the mode changes. `codeMode` picks which view read and load use.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import br.com.pritetec.inbox.editor.script.TemplateParts
import br.com.pritetec.inbox.editor.script.TemplateSource
import br.com.pritetec.inbox.ui.composer.DocumentEditor

/** Switches a template body between the text editor and source code editing. */
class TemplateBodyState(
	private val editor: DocumentEditor,
	initialHtml: String,
	private val savedHtml: String,
) {

	/**
	 * Starts in code mode when the initial HTML already holds code, so such bodies open as source.
	 */
	var codeMode by mutableStateOf(TemplateParts.hasCode(initialHtml))
		private set

	var source by mutableStateOf(
		if (codeMode) TemplateSource.toSource(initialHtml) else ""
	)

	/**
	 * Compares against the saved HTML converted the same way, so only real source edits count. It
	 * is always false in text mode.
	 */
	val codeChanged: Boolean
		get() = codeMode &&
			source != TemplateSource.toSource(savedHtml)

	fun changed(html: String, isNewDraft: Boolean): Boolean =
		codeChanged ||
			(html.isNotEmpty() && editor.edited) ||
			isNewDraft

	/**
	 * Callers get storage HTML from whichever view is active, without checking the mode.
	 */
	suspend fun read(): String =
		if (codeMode) {
			TemplateSource.toStorage(source)
		} else {
			editor.readNow()
		}

	suspend fun toCode() {
		// The editor is read before the flag flips, so the source holds the latest text.
		val html = editor.readNow()
		source = TemplateSource.toSource(html)
		codeMode = true
	}

	fun toText() {
		editor.load(TemplateSource.toStorage(source))
		codeMode = false
	}

	fun load(html: String) {
		editor.load(html)
		if (codeMode) {
			source = TemplateSource.toSource(html)
		}
	}
}
