/*
 * Bundles three card display flags; cursor is false unless passed.
 */
package br.com.pritetec.inbox.ui.main

internal data class CardLook(val selected: Boolean, val alwaysShowCheck: Boolean, val cursor: Boolean = false)
