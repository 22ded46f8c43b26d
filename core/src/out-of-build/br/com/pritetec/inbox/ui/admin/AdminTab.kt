/*
 * Describes one admin tab by its numeric id, display label and glyph.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.ui.components.FaGlyph

private data class AdminTab(val id: Int, val label: String, val icon: FaGlyph)
