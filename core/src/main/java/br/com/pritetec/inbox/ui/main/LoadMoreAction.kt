/*
 * Callback with no arguments that calls the model's loadMore each time it is invoked.
 */
package br.com.pritetec.inbox.ui.main

private class LoadMoreAction(private val model: ThreadListModel) : () -> Unit {
    override fun invoke() = model.loadMore()
}
