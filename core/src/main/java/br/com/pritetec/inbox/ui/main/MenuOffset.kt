/*
 * Turns a MenuAt into a function from Density that returns its position rounded to an IntOffset.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round

/**
 * Reads menu.at again on every call rather than caching it.
 */
internal class MenuOffset(private val menu: MenuAt) : (Density) -> IntOffset {
    /**
     * Density is unused; e.g. at (10.6, 3.4) rounds to (11, 3).
     */
    override fun invoke(density: Density): IntOffset = menu.at.round()
}
