package br.com.pritetec.inbox.ui.main

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf

import br.com.pritetec.inbox.data.DevicePrefs
import br.com.pritetec.inbox.data.DeviceSettings
import br.com.pritetec.inbox.data.PaneColumn

// Larguras das colunas, iniciadas pelas guardadas no device. Maximizar é só desta
// janela: a largura anterior fica em `before` e não vai pro disco.
class ColumnWidths(
    private val device: DevicePrefs,
) {
    /**
     * There is one state for every PaneColumn entry, so `getValue` in `state` never fails.
     */
    private val states: Map<PaneColumn, MutableFloatState> =
        PaneColumn.entries.associateWith { mutableFloatStateOf(device.settings.value.width(it).toFloat()) }
    private val before = mutableStateMapOf<PaneColumn, Float>()

    fun state(column: PaneColumn) = states.getValue(column)

    fun save(column: PaneColumn) {
        // Saving first drops the maximized mark. The saved width becomes the normal width, and a
        // later toggle does not restore the old one.
        before -= column
        // Fractions are cut off on save. For example, 312.7 is stored as 312.
        device.setWidth(column, state(column).floatValue.toInt())
    }

    fun isMaximized(column: PaneColumn) = column in before

    // Largura guardada mudou: maximizada, atualiza a lembrada; senão, a atual.
    fun follow(settings: DeviceSettings) {
        for (c in PaneColumn.entries) {
            val w = settings.width(c).toFloat()
            // A maximized column keeps its current width. The new stored width only changes what a
            // toggle restores.
            if (c in before) before[c] = w else state(c).floatValue = w
        }
    }

    // Maximiza para `width` guardando a atual, ou restaura a guardada.
    fun toggleMaximized(
        column: PaneColumn,
        width: Float,
    ) {
        val s = state(column)
        // `remove` both reads and clears the mark, so successive calls alternate between maximized
        // and restored.
        val back = before.remove(column)
        if (back != null) {
            s.floatValue = back
            return
        }
        before[column] = s.floatValue
        s.floatValue = width
    }
}
