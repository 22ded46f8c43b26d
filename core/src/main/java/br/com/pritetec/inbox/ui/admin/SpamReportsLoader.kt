/*
 * Fills the card's state with two API calls in order: first the settings, including the extra
 * recipients joined into one editable text, then the reports list.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState

import br.com.pritetec.inbox.api.SpamReport
import br.com.pritetec.inbox.api.SpamSettings
import br.com.pritetec.inbox.api.spamReports
import br.com.pritetec.inbox.api.spamSettings

/** Loads the spam settings and then the spam reports into the card's state. */
internal class SpamReportsLoader(
	private val vm: AdminViewModel,
	private val settings: MutableState<SpamSettings?>,
	private val extra: MutableState<String>,
	private val reports: MutableState<List<SpamReport>?>,
) {

	suspend fun load() {
		val api = vm.app.api
		val loaded = api.spamSettings()
		settings.value = loaded
		// The recipients are joined with ", ", which the saver's comma split turns back into a
		// list.
		extra.value = loaded.extraRecipients.joinToString(", ")
		// If this second call throws, the settings and text set above are kept while the reports
		// stay as they were.
		reports.value = vm.app.api.spamReports()
	}
}
