package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import br.com.pritetec.inbox.api.AdminProject
import br.com.pritetec.inbox.api.ProjectPatch

/**
 * Estado de edição de um projeto. Os campos do WeS Mailer (namecode/token) só acompanham
 * a opção "usar o WeS Mailer": desmarcar a opção REMOVE a configuração do projeto; para
 * trocá-la basta informar um namecode (e token) novos.
 */
internal class ProjectForm(val p: AdminProject) {
    var name by mutableStateOf(p.name)
    var domain by mutableStateOf(p.domain ?: "")
    var active by mutableStateOf(p.active)
    var mailer by mutableStateOf(p.wesmailerNamecode != null)
    var namecode by mutableStateOf(p.wesmailerNamecode ?: "")
    /**
     * The stored token is never loaded, so blank means "keep the current token".
     */
    var token by mutableStateOf("")
    var signature by mutableStateOf(p.signatureTemplate ?: "")

    fun edit(block: ProjectForm.() -> Unit) {
        block()
    }

    fun reset() {
        name = p.name
        domain = p.domain ?: ""
        active = p.active
        mailer = p.wesmailerNamecode != null
        namecode = p.wesmailerNamecode ?: ""
        token = ""
        signature = p.signatureTemplate ?: ""
    }

    /**
     * A null field means "leave unchanged"; only fields that differ from the loaded project are
     * filled.
     */
    fun patch(): ProjectPatch {
        val n = name.trim()
        val d = domain.trim()
        val ns = namecode.trim()
        return ProjectPatch(
            name = n.takeIf { n != p.name },
            domain = d.takeIf { it != (p.domain ?: "") },
            active = active.takeIf { it != p.active },
            wesmailerNamecode = ns.takeIf {
                // The namecode is resent unchanged whenever a new token is typed, so the token
                // always travels with a namecode.
                mailer && it.isNotEmpty() && (it != p.wesmailerNamecode || token.isNotBlank())
            },
            // Desmarcar a opção remove a configuração; marcar sem namecode novo não toca nela.
            disableWesMailer = (!mailer && p.wesmailerNamecode != null),
            wesmailerToken = token.takeIf { mailer && it.isNotBlank() },
            signatureTemplate = signature.trimEnd().takeIf { s -> s != (p.signatureTemplate ?: "") },
        )
    }

    fun dataChanged(): Boolean =
        name.trim() != p.name || domain.trim() != (p.domain ?: "") || active != p.active

    /**
     * Any typed token counts as a change, even with the same namecode.
     */
    fun mailerChanged(): Boolean =
        (mailer != (p.wesmailerNamecode != null)) || (mailer && namecode.trim() != (p.wesmailerNamecode ?: "")) || token.isNotBlank()

    fun validate() {
        if (mailer && namecode.isBlank()) throw IllegalArgumentException("Informe o namecode do WeS Mailer.")
        // A token is demanded only when the project has no mailer configured yet.
        if (mailer && !p.wesmailerConfigured && token.isBlank()) {
            throw IllegalArgumentException("Informe o token do WeS Mailer.")
        }
    }
}
