/*
 * Adapts the search state's edit method to a String callback.
 */
package br.com.pritetec.inbox.ui.main

internal class SearchEditReference(
    private val state: SearchState
) : (String) -> Unit {

    override fun invoke(value: String) {
        state.edit(value)
    }
}
