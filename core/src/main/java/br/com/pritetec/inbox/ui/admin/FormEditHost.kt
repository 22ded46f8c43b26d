package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A edição aberta e a recarga adiada, guardadas em estados observáveis. */
class FormEditHost {
    var current: PendingEdit? by mutableStateOf(null)
    /**
     * False when no edit is open, because null == true is false.
     */
    val dirty: Boolean get() = current?.dirty == true
    var deferred: DeferredReload? by mutableStateOf(null)
}
