package br.com.pritetec.inbox.data

import kotlinx.serialization.Serializable

/**
 * Snapshot of the user's look preferences: column widths per PaneColumn,
 * font scales per FontArea, and whether the side panel and the folder
 * column are open.
 */
@Serializable
data class ScreenLook(
    val columnWidths: Map<PaneColumn, Int> = emptyMap(),
    val sidePanelOpen: Boolean = true,
    val fontScales: Map<FontArea, Int> = emptyMap(),
    val folderColumnOpen: Boolean = true,
)
