package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState

import br.com.pritetec.inbox.api.ProjectCreateRequest
import br.com.pritetec.inbox.api.envAsDotEnv

internal suspend fun createNewProject(
    vm: AdminViewModel,
    onCreated: (Long, Pair<String, String>?, String?) -> Unit,
    namecodeDelegate: MutableState<String>,
    tokenDelegate: MutableState<String>,
    slugDelegate: MutableState<String>,
    nameDelegate: MutableState<String>,
    domainDelegate: MutableState<String>,
    secretDelegate: MutableState<String>,
    ownSecretDelegate: MutableState<Boolean>,
    pathDelegate: MutableState<String>,
) {
    // Namecode and token must be both filled or both blank; this check throws before any project
    // is created.
    require(namecodeDelegate.value.isBlank() == tokenDelegate.value.isBlank()) {
        "Para ligar o WeS Mailer, informe o namecode e o token (ou deixe os dois vazios)."
    }
    // Secret and path are sent only when the own-secret switch is on and the value is non-blank;
    // otherwise null is sent.
    val created = vm.repo.createProject(
        ProjectCreateRequest(
            slugDelegate.value.trim(),
            nameDelegate.value.trim(),
            domainDelegate.value.trim(),
            secretDelegate.value.takeIf { ownSecretDelegate.value && it.isNotBlank() },
            pathDelegate.value.takeIf { ownSecretDelegate.value && it.isNotBlank() },
        )
    )
    val warning = if (namecodeDelegate.value.isNotBlank()) {
        applyMailer(vm, created.id, namecodeDelegate.value.trim(), tokenDelegate.value)
    } else {
        null
    }
    vm.reloadAll()
    onCreated(
        created.id,
        created.env?.let { created.slug to envAsDotEnv(it) },
        warning,
    )
}
