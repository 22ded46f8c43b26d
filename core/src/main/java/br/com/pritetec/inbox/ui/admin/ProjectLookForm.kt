/*
 * Shows a project's shared icon and color in the admin area: a preview with a notice when no form
 * is given, or the full look editor when one is. The preview and the editor use the same spec,
 * built from the project name, the email of the first account linked to the project (else its
 * domain) and three source options. The editor also shows the site-icon controls, which either ask
 * the server to fetch the icon or save a manual image address through patchProject. Both actions
 * share one form runner, so while either runs both buttons are disabled, and any error shows once
 * below them. After each action succeeds, reloadAll runs so that `p` reflects the new icon state.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.AdminProject
import br.com.pritetec.inbox.api.IconSource
import br.com.pritetec.inbox.api.ProjectPatch
import br.com.pritetec.inbox.api.look
import br.com.pritetec.inbox.ui.components.AdaptiveHeader
import br.com.pritetec.inbox.ui.components.Avatar
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.rememberFormRunner
import br.com.pritetec.inbox.ui.components.AVATAR_LARGE

/** Ícone/cor compartilhados do projeto — qualquer membro vê, só o admin edita. */
internal const val PROJECT_LOOK_TAG = "project-look"

/**
 * The order here is the order the options are offered. Only the initial option has a third
 * argument, which explains what the circle shows.
 */
private val PROJECT_OPTIONS = listOf(
    LookOption(IconSource.Site, "Ícone do site"),
    LookOption(IconSource.Glyph, "Ícone da galeria"),
    LookOption(IconSource.Initial, "Inicial do nome", "O círculo mostra a inicial do nome do projeto na cor escolhida."),
)

/**
 * @param form null = somente leitura (membro não-admin).
 */
@Composable
fun ProjectLookSection(vm: AdminViewModel, p: AdminProject, form: LookForm?) {
    // O preview usa o e-mail da conta ligada ao projeto; sem conta, o domínio do projeto.
    val email = vm.app.inbox.accounts.value.firstOrNull { it.projectId == p.id }?.email ?: p.domain
    // Built before the branch so the read-only preview and the editor show the same title,
    // subtitle and test tag.
    val spec = LookEditorSpec(
        title = p.name, subtitle = email, options = PROJECT_OPTIONS,
        tag = PROJECT_LOOK_TAG,
    )
    if (form == null) {
        Column(
            Modifier.fillMaxWidth().testTag(PROJECT_LOOK_TAG),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Membro não-admin: o preview continua o mesmo da edição, só não há salvar.
            LookPreview(p.look(), spec)
            InfoText("Só o admin do projeto muda o ícone e a cor.")
        }
    } else {
        // The site-icon controls go in as the editor's trailing lambda, so only the editable
        // branch has fetch and save actions.
        LookEditor(form, spec) { SiteIconChoice(vm, p) }
    }
}

/**
 * Busca do ícone do site pelo servidor, ou download a partir de um endereço de imagem informado.
 */
@Composable
private fun SiteIconChoice(vm: AdminViewModel, p: AdminProject) {
    // One runner for both buttons: `busy` disables both, and `error` holds the failure of
    // whichever ran last.
    val runner = rememberFormRunner()
    // Chave p.id: trocar de projeto recomeça o endereço digitado.
    var url by remember(p.id) { mutableStateOf(p.iconUrl ?: "") }
    // The avatar is forced to the Site source so it previews the fetched site image whatever
    // source is currently chosen.
    AdaptiveHeader(
        spacing = 12.dp,
        leading = {
            Avatar(
                p.look().copy(source = IconSource.Site),
                scale = AVATAR_LARGE, contentDescription = "Ícone do site",
            )
        },
        body = {
            InfoText(
                if (p.iconImageHash == null)
                    "Ainda não há ícone do site: busque abaixo. Sem ele, o círculo mostra a inicial."
                else
                    "${if (p.iconUrl != null) "Baixado do endereço informado" else "Buscado no site"}" +
                        (p.iconFetchedAt?.let { " em ${vm.formatDate(it)}" } ?: "") + ".",
            )
            val domain = p.domain ?: "(sem domínio)"
            InfoText(
                "O servidor pergunta primeiro ao kit do projeto (project.info) e depois procura em https://$domain/: a meta wesinbox:icon, o apple-touch-icon, o ícone PNG e o favicon.ico.",
            )
        },
        actions = {
            OutlinedButton(
                onClick = {
                    runner.run {
                        vm.repo.fetchProjectIcon(p.id)
                        // Reloading refreshes `iconImageHash` and `iconFetchedAt`, so the status
                        // text and the button label below change after a successful fetch.
                        vm.reloadAll()
                    }
                },
                enabled = !runner.busy && p.domain != null,
            ) {
                // `busy` is checked first, so a repeat fetch shows "Buscando…" even when a hash
                // already exists.
                Text(
                    when {
                        runner.busy -> "Buscando…"
                        p.iconImageHash != null -> "Buscar de novo"
                        else -> "Buscar ícone do site"
                    },
                )
            }
        },
    )

    // Endereço manual da imagem do ícone.
    AdaptiveHeader(
        spacing = 12.dp,
        leading = {},
        body = {
            Field(
                "Ou o endereço da imagem (https://…, PNG/JPEG/WebP/ICO até 512 KB)",
                url, { url = it }, Modifier.fillMaxWidth(),
            )
        },
        actions = {
            OutlinedButton(
                onClick = {
                    runner.run {
                        vm.repo.patchProject(p.id, ProjectPatch(iconUrl = url.trim()))
                        vm.reloadAll()
                    }
                },
                enabled = !runner.busy && url.isNotBlank() && url.trim() != p.iconUrl,
            ) { Text("Salvar endereço") }
        },
    )
    // Shows a failure from either the fetch or the address save.
    runner.error?.let { ErrorText(it) }
}
