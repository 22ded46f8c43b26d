package br.com.pritetec.inbox.app

import br.com.pritetec.inbox.api.RealtimeEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Aplica as mudanças admin vindas de outros dispositivos direto na lista/preferências
 * locais — prefs/rascunhos/perfil por refetch, estrutura (aparecer/sumir lista,
 * bolinhas, etc.) por um `refreshStructure` coalescido (300ms) — e ainda as emite em
 * [changes] para as telas.
 */
internal class AdminChanges(private val app: AppController) {

    /**
     * No replay: events with no collector are lost, and tryEmit drops an event once 64 are waiting
     * on a slow collector.
     */
    private val _changes = MutableSharedFlow<RealtimeEvent.AdminChanged>(extraBufferCapacity = 64)
    val changes: SharedFlow<RealtimeEvent.AdminChanged> = _changes.asSharedFlow()

    // Estrutura muda a lista inteira, então é o efeito só uma vez cada 300ms,
    // por mais mudanças que chegarem.
    private val structureSoon = Coalescer(app.scope, delayMs = STRUCTURE_DELAY_MS) {
        app.refreshStructure()
    }

    fun on(event: RealtimeEvent.AdminChanged) {
        // Eco do próprio aparelho já vem aplicado.
        val mine = event.byDeviceId != null && event.byDeviceId == app.session.deviceId
        // Own-device echoes are dropped only for drafts, prefs and me; structure changes from this
        // device are still emitted and refreshed. A null byDeviceId never counts as this device.
        if (mine && event.entity in OWN_DEVICE_ENTITIES) return
        _changes.tryEmit(event)
        if (event.entity in STRUCTURE_ENTITIES) structureSoon.request()
        // The empty onError lets a failed refetch pass silently.
        app.scope.launchCatching(onError = {}) {
            followOtherDevice(event)
        }
    }

    private suspend fun followOtherDevice(event: RealtimeEvent.AdminChanged) {
        // Structure entities and unknown ones do nothing here; a drafts event without a key is
        // ignored.
        when (event.entity) {
            "prefs" -> app.prefs.pullRemote()
            "me" -> app.api.me()
            // Rascunho apagado some do espelho local; o resto é buscado de novo.
            "drafts" -> event.key?.let { id ->
                if (event.action == "deleted") app.drafts.dropRemote(id)
                else app.drafts.pullOne(id)
            }
        }
    }

    private companion object {
        const val STRUCTURE_DELAY_MS = 300L
        val STRUCTURE_ENTITIES = setOf("accounts", "projects", "categories", "templates", "folders")
        // Entidades em que o eco entre aparelhos do mesmo usuário já vem aplicado.
        val OWN_DEVICE_ENTITIES = setOf("drafts", "prefs", "me")
    }
}
