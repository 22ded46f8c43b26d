package br.com.pritetec.inbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberUpdatedState

/**
 * An "intercept system back" stack: the inner-most registered handler is the one
 * reached by [handle]. Surfaces register themselves so a back press closes the
 * topmost piece of UI.
 */
object SystemBack {
    /**
     * A snapshot state list, so composables that read active recompose when surfaces register or
     * unregister.
     */
    private val handlers = mutableStateListOf<() -> Unit>()

    /** True while at least one handler is registered. */
    val active: Boolean get() = handlers.isNotEmpty()

    /** Invoke the most recently registered handler (the topmost surface), if any.
     *  Returns whether a handler was reached, so a caller can otherwise fall
     *  through. */
    fun handle(): Boolean {
        val h = handlers.lastOrNull() ?: return false
        h()
        return true
    }

    /**
     * While [enabled], [onBack] is the handler targeted above. Registers when the
     * effect starts with [enabled] set and removes on dispose; the effect is keyed
     * on [enabled] only, so recomposition doesn't re-register the handler (which
     * would move it to the top of the stack). [onBack] changes read the latest
     * value, so closures may capture fresh state.
     */
    @Composable
    fun Register(enabled: Boolean, onBack: () -> Unit) {
        val current by rememberUpdatedState(onBack)
        DisposableEffect(enabled) {
            // A new lambda on each effect run; remove matches it by reference, so only this
            // registration is dropped.
            val h: () -> Unit = { current() }
            if (enabled) handlers.add(h)
            // Also runs when enabled flips to false; removing a handler that was never added does
            // nothing.
            onDispose { handlers.remove(h) }
        }
    }
}
