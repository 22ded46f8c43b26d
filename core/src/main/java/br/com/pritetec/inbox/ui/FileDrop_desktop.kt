/*
 * Reads dropped files from the AWT transferable and builds a modifier that accepts only drags
 * carrying a file list. files() yields absolute paths of regular files, or null when no list can
 * be read, and FileDropTarget turns that result into accept or reject.
 */
package br.com.pritetec.inbox.ui

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.awtTransferable
import java.awt.datatransfer.DataFlavor
import java.io.File

internal fun DragAndDropEvent.files(): List<String>? {
    val transferable = awtTransferable
    if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return null
    val list = try {
        transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<*>
    } catch (e: Throwable) {
        // Any failure while reading the data is treated like an unsupported flavor, so the drop is
        // rejected.
        return null
    }
    // Directories and non-File entries are discarded, so a drop of only folders gives an empty
    // list.
    return list.filterIsInstance<File>().filter { it.isFile }.map { it.absolutePath }
}

fun Modifier.fileDropTarget(onFiles: (List<String>) -> Unit): Modifier = composed {
    // Keyed on onFiles, so a new callback builds a new target.
    val target = remember(onFiles) { FileDropTarget(onFiles) }
    val shouldStart = remember {
        {
                event: DragAndDropEvent ->
            event.awtTransferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
        }
    }
    dragAndDropTarget(shouldStartDragAndDrop = shouldStart, target = target)
}
