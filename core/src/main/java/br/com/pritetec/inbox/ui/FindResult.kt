/*
 * Pairs a current match with a total, and UNSUPPORTED marks its total as -1.
 */
package br.com.pritetec.inbox.ui

data class FindResult(val current: Int, val total: Int) {
    companion object {
        val UNSUPPORTED = FindResult(0, -1)
    }
}
