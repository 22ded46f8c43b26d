package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState

import br.com.pritetec.inbox.api.SignatureModel

/** Validate and create or update a signature model, then select the saved entry. */
internal suspend fun signatureModelSave(
    onSelect: (Long) -> Unit,
    vm: AdminViewModel,
    model: SignatureModel?,
    name: MutableState<String>,
    body: MutableState<String>,
) {
    val modelName = name.value
    // A blank name or body throws IllegalArgumentException before anything is saved.
    require(modelName.isNotBlank()) { "Dê um nome ao modelo." }
    val text = body.value
    require(text.isNotBlank()) { "Escreva o modelo." }
    // With no model the id is null, so a new model is created.
    val saved = vm.signatureModels.save(model?.id, modelName, text)
    onSelect(saved.id)
}
