package br.com.pritetec.inbox.ui

import androidx.compose.runtime.MutableState

import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.ConnectedDevice
import br.com.pritetec.inbox.api.devices
import br.com.pritetec.inbox.app.AppController

/**
 * The two states are exclusive outcomes; only one is set per call. The list stays null until the
 * first load succeeds.
 */
internal suspend fun loadDevices(
    app: AppController,
    listState: MutableState<List<ConnectedDevice>?>,
    unavailableState: MutableState<Boolean>,
) {
    try {
        listState.value = app.api.devices()
    } catch (e: ApiException) {
        // Only a 404 is absorbed. Any other API error propagates and leaves the list unchanged.
        if (e.status != 404) throw e
        // 404: a lista de aparelhos nao esta disponivel; mostra so o aviso.
        unavailableState.value = true
    }
}
