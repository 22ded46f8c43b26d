package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState

import br.com.pritetec.inbox.api.SpamSettings
import br.com.pritetec.inbox.api.SpamSettingsSave
import br.com.pritetec.inbox.api.saveSpamSettings

/** Saves the extra spam recipients and shows the settings returned by the save. */
internal class SpamSettingsSaver(
	private val vm: AdminViewModel,
	private val current: SpamSettings,
	private val extra: MutableState<String>,
	private val settings: MutableState<SpamSettings?>,
	private val saved: MutableState<Boolean>,
) {

	suspend fun save() {
		// Recipients may be separated by commas, semicolons or line breaks.
		val recipients = extra.value
			.split(',', ';', '\n')
			.map(String::trim)
			.filter(String::isNotEmpty)
		val api = vm.app.api
		// providerAbuse comes unchanged from the settings given at construction.
		val result = api.saveSpamSettings(
			SpamSettingsSave(
				current.providerAbuse,
				recipients,
			),
		)
		settings.value = result
		// Only set once the save returns; a throwing save leaves it unchanged.
		saved.value = true
	}
}
