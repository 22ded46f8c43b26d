/*
 * Holds a keyed server fetch's text plus running, more and failed flags.
 */
package br.com.pritetec.inbox.ui.main

data class ServerFetch(val key: String, val text: String, val running: Boolean = false,
                       val more: Boolean = false, val failed: Boolean = false)
