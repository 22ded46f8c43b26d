package br.com.pritetec.inbox.data

import kotlinx.serialization.Serializable

// Saved look settings. Column widths, the side panel, the folder column and the
// font scales are kept per ScreenBand. The theme, mail darkening, open tools,
// collapsed sections and the reading-header preference are shared by all bands.

@Serializable
data class StoredLook(
    val theme: ThemeMode = ThemeMode.System,
    val darkenMail: Boolean = false,
    val openTools: List<String> = emptyList(),
    val collapsed: Set<String> = emptySet(),
    val readerHeaderReduced: Boolean = false,
    /** One entry per ScreenBand that has a saved layout, keyed by ScreenBand.key. */
    val screens: Map<String, ScreenLook> = emptyMap(),
) {

    /**
     * Your look on a screen of this class. A class without a saved layout borrows
     * from the nearest saved band, and only falls back to the default layout
     * when there is none.
     */
    fun on(band: ScreenBand): DeviceSettings {
        // Lookup order is this band's own saved layout, then the layout saved under the band
        // ScreenBand.nearest picks from the saved keys, then a default ScreenLook. Reading never
        // writes to screens, so a borrowed layout is stored under this band only once it goes back
        // through with().
        val look = screens[band.key]
            ?: ScreenBand.nearest(band, screens.keys)?.let { screens[it.key] }
            ?: ScreenLook()
        // Shared fields always come from the top level, so saving them from any band changes them
        // on every band.
        return DeviceSettings(
            columnWidths = look.columnWidths,
            sidePanelOpen = look.sidePanelOpen,
            folderColumnOpen = look.folderColumnOpen,
            fontScales = look.fontScales,
            theme = theme,
            darkenMail = darkenMail,
            openTools = openTools,
            collapsed = collapsed,
            readerHeaderReduced = readerHeaderReduced
        )
    }

    /** Put a look back: layout under its own screen class, everything else at the top level. */
    fun with(band: ScreenBand, s: DeviceSettings): StoredLook = copy(
        theme = s.theme,
        darkenMail = s.darkenMail,
        openTools = s.openTools,
        collapsed = s.collapsed,
        readerHeaderReduced = s.readerHeaderReduced,
        screens = screens + (band.key to ScreenLook(
            columnWidths = s.columnWidths,
            sidePanelOpen = s.sidePanelOpen,
            fontScales = s.fontScales,
            folderColumnOpen = s.folderColumnOpen
        ))
    )
}
