/*
 * A single shared function that ignores its argument and always returns null.
 */
package br.com.pritetec.inbox.ui.main

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
