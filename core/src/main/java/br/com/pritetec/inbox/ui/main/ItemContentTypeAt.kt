/*
 * Turns a function that gives the content type of an item into a lookup by index into the thread
 * list.
 */
package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ThreadSummary

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<ThreadSummary>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
