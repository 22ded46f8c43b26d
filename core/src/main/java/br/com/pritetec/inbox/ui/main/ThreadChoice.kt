package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.data.can

// One place that interprets the loaded selection's permissions/folders, exposing named flags.
class ThreadChoice(
    vm: MainViewModel,
    val ids: List<Long>,
) {
    /**
     * Must stay above the flags: initializers run in declaration order and all() reads threads.
     */
    private val threads = vm.lists.loaded(ids)
    private val folders = vm.app.inbox.folderIndex()
    private val app = vm.app
    val organize = all("organize")
    val trash = all("trash")
    val deleteForever = all("delete_forever")
    val readOnly = !organize && !trash && !deleteForever
    // Whether the (non-empty) selection lives only in trash / only in junk.
    val inTrash = threads.isNotEmpty() && threads.all { folders.onlyIn(it, "trash") }
    val inJunk = threads.isNotEmpty() && threads.all { folders.onlyIn(it, "junk") }
    val anyUnread = threads.any { it.unreadCount > 0 }
    val anyRead = threads.any { it.unreadCount == 0 }
    // The lone selected thread, or null unless exactly one thread is loaded.
    val single = threads.singleOrNull()

    /**
     * all() is true for an empty selection, so no loaded threads grants every permission and
     * readOnly is false.
     */
    private fun all(perm: String) = threads.all { app.can(it.projectId, perm) }
}
