/*
 * Turns a function that gives the key of an item into a lookup by index into the thread list.
 */
package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ThreadSummary

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<ThreadSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
