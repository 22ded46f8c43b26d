/*
 * Saves the label edit dialog's form. It updates an existing label, or creates a new one from the
 * selected owner and passes it to applyNew with the dialog, then closes the dialog.
 */
package br.com.pritetec.inbox.ui.labels

import androidx.compose.runtime.MutableState

import br.com.pritetec.inbox.api.LabelInput
import br.com.pritetec.inbox.api.LabelPatch
import br.com.pritetec.inbox.api.MailLabel
import br.com.pritetec.inbox.ui.main.MainViewModel

/** Salva (cria ou atualiza) a etiqueta do diálogo e fecha o diálogo. */
internal suspend fun editLabelSave(
    editing: MailLabel?, vm: MainViewModel, d: LabelDialog.Edit,
    name: MutableState<String>, color: MutableState<String>, owner: MutableState<LabelOwner>,
) {
    if (editing != null) {
        // The patch carries only the trimmed name and the color, so the owner state is ignored
        // when editing.
        vm.app.labels.update(editing.id, LabelPatch(name.value.trim(), color.value))
    } else {
        // A new label takes its scope, account and project from the selected owner, not from the
        // dialog's own accountId or projectId.
        val created = vm.app.labels.create(
            LabelInput(owner.value.scope, name.value.trim(), color.value, owner.value.accountId, owner.value.projectId))
        applyNew(vm, d, created)
    }
    // This runs after either branch. If update or create throws, it is never reached and the
    // dialog stays open.
    vm.labelUi.close()
}
