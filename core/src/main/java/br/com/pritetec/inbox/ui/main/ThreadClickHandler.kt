/*
 * Binds one thread so that a click of any kind passes that thread's id and the kind to the view
 * model.
 */
package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ThreadSummary

private class ThreadClickHandler(
    private val vm: MainViewModel,
    private val thread: ThreadSummary,
) : (ClickKind) -> Unit {
    override fun invoke(kind: ClickKind) = vm.clickThread(thread.id, kind)
}
