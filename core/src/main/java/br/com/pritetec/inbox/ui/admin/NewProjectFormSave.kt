/*
 * Creates a project, optionally links the mailer, reloads admin data, then passes onCreated the
 * id, a slug-to-dotenv pair and any warning.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState

import br.com.pritetec.inbox.api.ProjectCreateRequest
import br.com.pritetec.inbox.api.envAsDotEnv

internal suspend fun createNewProject(
    vm: AdminViewModel,
    onCreated: (Long, Pair<String, String>?, String?) -> Unit,
    namecode: MutableState<String>,
    token: MutableState<String>,
    slug: MutableState<String>,
    name: MutableState<String>,
    domain: MutableState<String>,
    secret: MutableState<String>,
    ownSecret: MutableState<Boolean>,
    path: MutableState<String>,
) {
    // Both filled or both blank; a namecode with blank token throws before creation.
    require(namecode.value.isBlank() == token.value.isBlank()) {
        "Para ligar o WeS Mailer, informe o namecode e o token (ou deixe os dois vazios)."
    }
    // Slug, name and domain are trimmed; secret and path go only when ownSecret is on and
    // non-blank, else null.
    val created = vm.repo.createProject(
        ProjectCreateRequest(
            slug.value.trim(),
            name.value.trim(),
            domain.value.trim(),
            secret.value.takeIf { ownSecret.value && it.isNotBlank() },
            path.value.takeIf { ownSecret.value && it.isNotBlank() },
        )
    )
    val warning = if (namecode.value.isNotBlank()) {
        applyMailer(vm, created.id, namecode.value.trim(), token.value)
    } else {
        null
    }
    vm.reloadAll()
    // The pair is null when the response has no env.
    onCreated(
        created.id,
        created.env?.let { created.slug to envAsDotEnv(it) },
        warning,
    )
}
