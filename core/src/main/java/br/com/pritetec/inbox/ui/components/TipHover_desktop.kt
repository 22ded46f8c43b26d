package br.com.pritetec.inbox.ui.components

import androidx.compose.ui.geometry.Offset
import java.awt.HeadlessException
import java.awt.MouseInfo

val tipsFollowMouse: Boolean = true

// Without a readable pointer this returns null:
// AWT throws HeadlessException where there is no display, SecurityException where it is denied
fun pointerOnScreen(): Offset? {
    // The property is read once when this file loads. Only the exact lowercase "false" turns
    // reading off; unset or any other value keeps it on.
    if (!screenPointerOn) return null
    return try {
        // A null pointer info also counts as unreadable.
        val p = MouseInfo.getPointerInfo()?.location ?: return null
        Offset(p.x.toFloat(), p.y.toFloat())
    } catch (e: HeadlessException) {
        null
    } catch (e: SecurityException) {
        null
    }
}

/**
 * Reading the global pointer is turned off by setting the system property
 * wes.tips.screenPointer to false.
 */
private val screenPointerOn: Boolean = System.getProperty("wes.tips.screenPointer") != "false"
