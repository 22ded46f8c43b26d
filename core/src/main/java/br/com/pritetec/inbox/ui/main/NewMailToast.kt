package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.Folder
import br.com.pritetec.inbox.api.RealtimeEvent
import br.com.pritetec.inbox.app.NoticeAction

/**
 * O toast de “chegou”: decide se uma chegada merece aviso e monta o aviso
 * com o que se acumulou no balanço.
 */
object NewMailToast {

    /** Quanto dura um balanço de chegadas (ms): chegadas dentro dessa espera viram um só toast. */
    const val GATHER_MS = 1500L

    // Pastas que não são caixa de entrada — enviados, rascunhos, lixo: alertar vira ruído.
    // `null` passa: a gente não chuta o que não conhece.
    private val SILENT_USES = setOf("sent", "drafts", "junk", "trash")

    /** Vale dar o toast? Olha a direção, os ajustes, a pasta e se ela já está aberta. */
    fun wanted(vm: MainViewModel, e: RealtimeEvent.MessageNew): Boolean = when {
        // Mensagem enviada não é chegada.
        e.direction != "in" -> false
        // Toast desligado ou notificações pausadas nos ajustes.
        !vm.prefs.bool("new_mail_toast", true) -> false
        vm.prefs.bool("notifications_paused", false) -> false
        else -> {
            val fid = e.folderId
            // An id not found among the loaded accounts gives no toast at all.
            val hit = if (fid != null) folderOf(vm, fid) else null
            hit != null && hit.second.specialUse !in SILENT_USES
                // Se a lista aberta já mostra essa pasta, o usuário vê a chegada na tela.
                && !inOpenList(vm.list.value.selection, hit.second)
        }
    }

    /** A lista aberta agora mostra essa pasta? Pela pasta concreta ou por uma visão da caixa de entrada. */
    fun inOpenList(selection: Selection, folder: Folder): Boolean = when (selection) {
        is Selection.Folder -> selection.folderId == folder.id
        is Selection.View -> selection.view in INBOX_VIEWS && folder.specialUse == "inbox"
        is Selection.Search -> false
    }

    /** Mostra o aviso do balanço: com botão “Abrir” quando tudo chegou numa só pasta conhecida. */
    fun show(vm: MainViewModel, counts: Map<Long, Int>) {
        // For example, {5: 2, 9: 1} gives a total of 3 and "3 e-mails novos em 2 caixas".
        val total = counts.values.sum()
        // An empty batch shows nothing instead of announcing zero messages.
        if (total == 0) return
        val txt = if (total == 1) "1 e-mail novo" else "$total e-mails novos"
        // A single folder that is not among the loaded accounts also takes the no-button path.
        val only = counts.keys.singleOrNull()?.let { folderOf(vm, it) }
        if (only == null) { // Várias pastas ou pasta desconhecida: sem botão num alerta que não sabe apontar.
            vm.app.notify("$txt em ${counts.size} caixas", corner = true); return
        }
        val (acc, folder) = only
        val sel = folderSelection(acc, folder)
        // The action captures sel, so tapping opens the folder as it was resolved when the toast
        // was built.
        vm.app.notify("$txt em ${sel.name}", NoticeAction("Abrir") { vm.select(sel) }, corner = true)
    }

    /** O realtime diz id, o alerta quer [Account]/[Folder]: procura nas contas já carregadas. */
    private fun folderOf(vm: MainViewModel, folderId: Long): Pair<Account, Folder>? {
        // If two accounts hold the same folder id, the first one in the list wins.
        for (a in vm.app.inbox.accounts.value) a.folders.find { it.id == folderId }?.let { return a to it }
        return null
    }
}
