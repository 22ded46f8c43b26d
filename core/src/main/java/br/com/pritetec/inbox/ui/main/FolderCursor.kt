package br.com.pritetec.inbox.ui.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The sidebar cursor: which folder is keyboard-focused.
 *
 * [active] separates focus from cursor: the cursor can be parked while the
 * stored [key] is kept.
 */
class FolderCursor {
    var key: String? by mutableStateOf(null)
    /**
     * When false, at() returns false for every folder, yet key stays stored for when the cursor
     * resumes.
     */
    var active: Boolean by mutableStateOf(false)

    /** This folder is keyboard-focused AND the cursor is active. */
    fun at(k: String): Boolean = active && key == k
}
