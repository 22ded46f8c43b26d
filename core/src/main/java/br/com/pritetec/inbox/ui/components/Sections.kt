package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Single source for the section-card look (corner radius, padding). */
object Sections {
    /**
     * Cards round at 16 dp and items at 12 dp; change both together to keep the pairing.
     */
    val cardShape = RoundedCornerShape(16.dp)
    val itemShape = RoundedCornerShape(12.dp)
    val cardPadding = 20.dp
    val compactPadding = 14.dp
    /** Space between the section cards. */
    val gap = 16.dp
    /** Maximum content width, so content doesn't stretch edge to edge on a very wide window. */
    val maxContentWidth = 1180.dp
}
