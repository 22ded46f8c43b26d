package br.com.pritetec.inbox.ui.main

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Requests from anywhere for the right panel to jump between its minimized and maximized width.
 */
class SideSizeRequests {
    /**
     * One buffer slot lets tryEmit succeed while a collector is busy. Further requests until it
     * catches up are dropped, and with no collector they are lost, as there is no replay.
     */
    private val flow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Fires once per [request]. */
    val requests: SharedFlow<Unit> get() = flow

    /** Emit without suspending — safe from a ViewModel coroutine or a key handler. */
    fun request() { flow.tryEmit(Unit) }

    // Cycle requests, e.g. from the single-column header's show/hide toggle.
    private val cycleFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val cycles: SharedFlow<Unit> get() = cycleFlow

    /**
     * Same behavior as request(): never suspends, and drops the cycle when the slot is already
     * full.
     */
    fun cycle() { cycleFlow.tryEmit(Unit) }
}
