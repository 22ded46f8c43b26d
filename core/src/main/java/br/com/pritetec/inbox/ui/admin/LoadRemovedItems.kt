/*
 * Runs the suspending load once and passes its whole list to items.
 */
package br.com.pritetec.inbox.ui.admin


internal suspend inline fun <T> loadRemoved(
    noinline load: suspend () -> List<T>,
    items: (List<T>) -> Unit,
) {
    items(load())
}
