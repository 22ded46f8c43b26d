package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ThreadAction

/**
 * The callbacks a thread context menu needs from the screen around it.
 */
private class MenuHooks(val hasCategories: Boolean, val onCategories: () -> Unit, val dismiss: () -> Unit, val run: (ThreadAction, Long) -> Unit, val onSub: (String) -> Unit)
