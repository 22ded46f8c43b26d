/*
 * Holds a start text, an end text and a list of error messages.
 */
package br.com.pritetec.inbox.ui.composer

data class AutoTemplates(
    val start: String,
    val end: String,
    val errors: List<String>,
)
