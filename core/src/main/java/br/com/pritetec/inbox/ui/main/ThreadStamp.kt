/*
 * Immutable pair of an id and a string, equal only when both fields match.
 */
package br.com.pritetec.inbox.ui.main

data class ThreadStamp(val id: Long, val at: String)
