package br.com.pritetec.inbox.ui.reader

import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.data.can
import br.com.pritetec.inbox.ui.main.MainViewModel

/**
 * Permissoes da conversa aberta, pelo projeto do proprio e-mail [t.projectId].
 */
internal class ReaderPerms(vm: MainViewModel, t: ThreadSummary, val organize: Boolean) {
    /**
     * Evaluated once at construction, so permission changes need a new instance.
     */
    val reply: Boolean = vm.app.can(t.projectId, "reply")
    val trash: Boolean = vm.app.can(t.projectId, "trash")
    val forever: Boolean = vm.app.can(t.projectId, "delete_forever")
}
