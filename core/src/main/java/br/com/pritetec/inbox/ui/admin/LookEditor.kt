package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.AvatarLook
import br.com.pritetec.inbox.api.IconSource
import br.com.pritetec.inbox.ui.components.AvatarHeading
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ProjectIcons
import br.com.pritetec.inbox.ui.components.AVATAR_LARGE

/** Cria o estado de edição a partir do visual salvo. */
@Composable
fun rememberLookForm(saved: AvatarLook): LookForm = remember(saved) { LookForm(saved) }

/**
 * Editor de aparência com as opções da [spec]. Mostra apenas o que a opção escolhida
 * usa: a escolha de imagem, a galeria de ícones com a busca ou o hint de texto.
 */
@Composable
fun LookEditor(form: LookForm, spec: LookEditorSpec, imageChoice: @Composable () -> Unit) {
    // While no option is chosen, the preview shows spec.fallback when it is set; once any source
    // is picked, the form's own look is always shown.
    val look = if (form.source == null) spec.fallback ?: form.look else form.look
    Column(
        modifier = Modifier.fillMaxWidth().testTag(spec.tag),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        LookPreview(look, spec)
        spec.options.forEach { opt ->
            Row(
                modifier = Modifier.clickable { form.source = opt.source },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The radio and the whole row set the same source, so either tap selects the
                // option.
                RadioButton(selected = form.source == opt.source, onClick = { form.source = opt.source })
                Text(opt.label, style = MaterialTheme.typography.bodyMedium)
            }
        }
        when {
            // Image sources hand over to the caller's imageChoice. Glyph opens the gallery, and
            // any other source shows only its option's hint, or nothing when the hint is null.
            form.source?.isImage == true -> imageChoice()
            form.source == IconSource.Glyph -> GalleryChoice(form, look)
            else -> spec.options.firstOrNull { it.source == form.source }?.hint?.let { InfoText(it) }
        }
        // A cor só aparece depois que alguma opção é escolhida.
        if (form.source != null) {
            Text("Cor do círculo", style = MaterialTheme.typography.labelLarge)
            InfoText("Usada no fundo do ícone da galeria e da inicial. Todas têm bom contraste com o branco.")
            // The swatches get the saved seed alongside the current color. Picking one only
            // updates form.color.
            ColorSwatches(form.saved.seed, form.color) { form.color = it }
        }
    }
}

/** Prévia ao vivo do avatar com o título e o subtítulo da [spec]. */
@Composable
fun LookPreview(
    look: AvatarLook?,
    spec: LookEditorSpec,
) {
    Surface(
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        shape = MaterialTheme.shapes.small,
    ) {
        AvatarHeading(
            look,
            spec.title,
            spec.subtitle,
            Modifier.widthIn(max = 420.dp).padding(12.dp),
            AVATAR_LARGE,
        )
    }
}

/** Galeria com busca: a caixa de busca acima e a grade de ícones filtrada abaixo. */
@Composable
private fun GalleryChoice(form: LookForm, look: AvatarLook) {
    Field("Buscar ícone (ex.: comida, rádio, loja)", form.query, { form.query = it })
    val options = ProjectIcons.search(form.query)
    // The grid is still composed even when the list is empty.
    if (options.isEmpty()) InfoText("Nenhum ícone com “${form.query}”.")
    // Only the icon's name is stored in the form, not the icon object.
    IconGrid(options, look) { form.icon = it.name }
}
