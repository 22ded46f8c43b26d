package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import br.com.pritetec.inbox.api.BlockInput
import br.com.pritetec.inbox.api.BlockPreview
import br.com.pritetec.inbox.api.BlockRule
import br.com.pritetec.inbox.api.blocks
import br.com.pritetec.inbox.api.createBlock
import br.com.pritetec.inbox.api.deleteBlock
import br.com.pritetec.inbox.api.previewBlock

/** Loads the block rules into the pane's state. */
private suspend fun loadBlockRules(vm: AdminViewModel, rules: MutableState<List<BlockRule>?>) {
    rules.value = vm.app.api.blocks()
}

/** Deletes a block rule and bumps the reload counter. */
private suspend fun deleteBlockRule(vm: AdminViewModel, r: BlockRule, reload: MutableIntState) {
    vm.app.api.deleteBlock(r.id)
    reload.intValue++
}

/** Previews a proposed block rule and keeps it, with its preview, for confirmation. */
private suspend fun previewBlockRule(
    input: BlockInput,
    vm: AdminViewModel,
    asking: MutableState<Pair<BlockInput, BlockPreview>?>,
) {
    asking.value = input to vm.app.api.previewBlock(input)
}

/** Creates the confirmed rule and reports the result. */
private suspend fun createBlockRule(
    vm: AdminViewModel,
    input: BlockInput,
    preview: BlockPreview,
    onCreated: () -> Unit,
    purge: MutableState<Boolean>,
    value: MutableState<String>,
    done: MutableState<String>,
) {
    // Purge is sent only when the preview found existing matches; with zero matches it stays false
    // even if the box is ticked.
    val payload = input.copy(purgeExisting = purge.value && preview.existing > 0)
    val r = vm.app.api.createBlock(payload)
    // This runs only if createBlock returns, so a failed create keeps the typed value and the
    // previous message.
    value.value = ""
    // With r.purged = 3 this reads "Bloqueado: <value> (3 apagadas)."; with 0 it ends right after
    // the value.
    done.value = "Bloqueado: ${r.value}" +
        if (r.purged > 0) " (${r.purged} apagadas)." else "."
    onCreated()
}
