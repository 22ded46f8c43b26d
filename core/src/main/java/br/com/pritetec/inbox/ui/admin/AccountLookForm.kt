/*
 * Builds the admin editor for an account's avatar look by assembling a LookEditorSpec and handing
 * it to LookEditor, with a URL-image panel as its extra content. The list of source options
 * depends on whether the account belongs to a project. The project's look, taken from the inbox's
 * project list, is passed as the fallback. The URL panel keeps an editable address and shows a
 * button for it. That button either fetches the stored image again or saves a new address, then
 * switches the look to the URL source if needed and reloads the admin data.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.AccountPatch
import br.com.pritetec.inbox.api.AccountSettings
import br.com.pritetec.inbox.api.AvatarLook
import br.com.pritetec.inbox.api.IconSource
import br.com.pritetec.inbox.api.LookPatch
import br.com.pritetec.inbox.api.lookFor
import br.com.pritetec.inbox.ui.components.AdaptiveHeader
import br.com.pritetec.inbox.ui.components.Avatar
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.rememberFormRunner
import br.com.pritetec.inbox.ui.components.AVATAR_LARGE

const val ACCOUNT_LOOK_TAG = "account-look"

/**
 * Look editor of an account. A project account offers its project's look as
 * the default instead of the envelope, and has no name-initial option.
 */
@Composable
fun AccountLookSection(
    vm: AdminViewModel,
    s: AccountSettings,
    form: LookForm,
) {
    val saved = form.saved
    // Read from the project list's current value when this composes; the result becomes the spec's
    // fallback look.
    val inherited = vm.app.inbox.projects.value.lookFor(s.projectId)

    val spec = LookEditorSpec(
        title = saved.name,
        // The e-mail is only shown when it differs from the display name.
        subtitle = s.email.takeIf { it != saved.name },
        // A project account has no "inicial" option; its default shows the project's icon.
        options = buildList {
            add(LookOption(IconSource.Url, "Imagem por URL"))
            add(LookOption(IconSource.Glyph, "Ícone da galeria"))
            if (s.projectId == null) add(LookOption(
                IconSource.Initial,
                "Inicial do nome",
                hint = "O círculo mostra as iniciais do nome de exibição (ou do e-mail) na cor escolhida.",
            ))
            // The default option, with a null source, is always added last; only its label and
            // hint change with project membership.
            add(
                if (s.projectId != null) LookOption(
                    null,
                    "Ícone do projeto (padrão)",
                    hint = "O círculo mostra o ícone do projeto, o mesmo das outras contas dele.",
                )
                else LookOption(
                    null,
                    "Envelope (padrão)",
                    hint = "O círculo mostra o envelope em fundo cinza, como nas contas sem escolha.",
                ),
            )
        },
        tag = ACCOUNT_LOOK_TAG,
        fallback = inherited,
    )
    LookEditor(form, spec) {
        UrlImageChoice(vm, s, saved)
    }
}

@Composable
private fun UrlImageChoice(
    vm: AdminViewModel,
    s: AccountSettings,
    saved: AvatarLook,
) {
    val runner = rememberFormRunner()
    // Keyed on the account id, so switching accounts resets the typed text to that account's saved
    // address, or to empty when it has none.
    var url by remember(s.id) { mutableStateOf(s.iconUrl ?: "") }
    // The saved address already has a stored image: the button fetches it again.
    val refetch = url.trim() == s.iconUrl && s.iconImageHash != null

    Field(
        "Endereço da imagem (https://…)",
        url,
        { url = it },
    )
    // The preview copies the saved look with its source forced to URL, so it shows the URL image
    // even while another source is active.
    AdaptiveHeader(
        belowApart = 12.dp,
        above = {
            Avatar(
                saved.copy(source = IconSource.Url),
                scale = AVATAR_LARGE,
                contentDescription = "Imagem por URL",
            )
        },
        body = {
            InfoText(
                if (s.iconImageHash != null)
                    "Imagem guardada no servidor."
                else
                    "Ainda não há imagem: informe o endereço e busque.",
            )
            InfoText(
                "O servidor baixa uma vez: só https://, PNG, JPEG, WebP ou ICO, até 512 KB (SVG não). O app não acessa o endereço.",
            )
        },
        below = {
            OutlinedButton(
                enabled = !runner.busy && url.isNotBlank(),
                onClick = {
                    runner.run {
                        if (refetch) vm.repo.fetchAccountIcon(s.id)
                        else vm.repo.patchAccount(s.id, AccountPatch(iconUrl = url.trim()))
                        // Switch the look to the URL image if it shows something else.
                        if (saved.source != IconSource.Url) vm.repo.patchAccount(s.id, AccountPatch(
                            look = LookPatch(saved.icon, saved.color, IconSource.Url),
                        ))
                        // Runs after both patches, so the screen reflects the updated settings,
                        // including the stored-image text.
                        vm.reloadAll()
                    }
                },
            ) {
                // The busy state takes priority over the refetch label while a run is in progress.
                Text(if (runner.busy) "Buscando…" else if (refetch) "Buscar de novo" else "Buscar imagem")
            }
        },
    )
    // Shows the runner's recorded error below the panel whenever one is set.
    runner.error?.let { ErrorText(it) }
}
