/*
 * One named usage line with calls, tokens, cache reads and cost.
 */
package br.com.pritetec.inbox.ui.admin

data class UsageLine(val name: String, val calls: Long, val tokens: Long, val cacheRead: Long, val cost: Double)
