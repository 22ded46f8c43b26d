/*
 * Drop handler that forwards the file paths of a drop event to a callback and reports whether it
 * accepted them.
 */
package br.com.pritetec.inbox.ui

import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget

internal class FileDropTarget(
    private val onFiles: (List<String>) -> Unit,
) : DragAndDropTarget {

    override fun onDrop(event: DragAndDropEvent): Boolean {
        val paths = event.files() ?: return false
        // An empty list counts as a rejected drop, so the callback never receives zero paths.
        if (paths.isEmpty()) return false
        onFiles(paths)
        return true
    }
}
