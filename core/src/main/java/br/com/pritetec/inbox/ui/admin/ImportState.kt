/*
 * Immutable snapshot of the import screen: found profiles, the chosen profile directory, one row
 * per account, an error message and progress flags.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.platform.ThunderbirdProfile

/**
 * Every field has a default, so ImportState() is the empty, not-yet-loaded, not-running starting
 * state.
 */
data class ImportState(
    val profiles: List<ThunderbirdProfile> = emptyList(),
    val profileDir: String? = null,
    val rows: List<ImportRow> = emptyList(),
    val error: String? = null,
    val running: Boolean = false,
    val loaded: Boolean = false,
)
