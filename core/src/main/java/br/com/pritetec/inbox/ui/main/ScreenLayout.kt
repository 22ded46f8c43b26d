package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.data.DevicePrefs
import br.com.pritetec.inbox.data.FontArea
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Estado de layout da tela: pedidos das telas, área de foco da fonte, modo de painel único
 * e gavetas do celular.
 */
class ScreenLayout(private val device: DevicePrefs) {
    // Pedidos das telas. Buffer de 4; com o buffer cheio, `tryEmit` descarta o pedido.
    private val _requests = MutableSharedFlow<UiRequest>(extraBufferCapacity = 4)
    /**
     * The flow keeps no replay, so requests emitted while no collector is subscribed are lost.
     */
    val requests: SharedFlow<UiRequest> = _requests.asSharedFlow()

    // Marca se a Inbox inicial já foi escolhida.
    var startInboxChosen = false

    // Área da fonte em foco: alvo de `stepFont` e `resetFont`.
    private val _fontFocus = MutableStateFlow(FontArea.Content)
    val fontFocus: StateFlow<FontArea> = _fontFocus.asStateFlow()

    // Modo de painel único.
    private val _singlePane = MutableStateFlow(false)
    val singlePane: StateFlow<Boolean> = _singlePane.asStateFlow()

    // Layout de celular; ao desligar, fecha as duas gavetas.
    private val _phone = MutableStateFlow(false)
    // Gaveta de pastas aberta no celular.
    private val _foldersOpen = MutableStateFlow(false)
    val phone: StateFlow<Boolean> = _phone.asStateFlow()
    val foldersOpen: StateFlow<Boolean> = _foldersOpen.asStateFlow()

    // Painel aberto no celular.
    private val _panelOpen = MutableStateFlow(false)
    val panelOpen: StateFlow<Boolean> = _panelOpen.asStateFlow()

    /** Envia um pedido (ver [UiRequest]). */
    fun request(r: UiRequest) { _requests.tryEmit(r) }

    fun focusArea(area: FontArea) { _fontFocus.value = area }
    fun setSinglePane(single: Boolean) { _singlePane.value = single }
    /**
     * The drawers close only after `phone` is already false. Turning phone on leaves them as they
     * are.
     */
    fun setPhone(value: Boolean) { _phone.value = value; if (!value) { _foldersOpen.value = false; _panelOpen.value = false } }
    /**
     * There is no `phone` check here, so the flag can be set outside the phone layout.
     */
    fun setPanelOpen(open: Boolean) { _panelOpen.value = open }
    fun setFoldersOpen(open: Boolean) { _foldersOpen.value = open }

    /** Ajusta em `steps` a escala da fonte da área em foco. */
    fun stepFont(steps: Int) {
        // Uses the area focused at call time, which is Content until `focusArea` is called.
        device.stepFontScale(_fontFocus.value, steps)
    }

    /**
     * Only the focused area is reset. The other areas keep their scale.
     */
    fun resetFont() { device.resetFontScale(_fontFocus.value) }
}
