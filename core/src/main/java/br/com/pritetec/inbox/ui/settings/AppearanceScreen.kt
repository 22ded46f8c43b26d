/*
 * Builds the appearance settings screen: it reads `settings` and `band` from `DevicePrefs` as
 * state, and each control writes straight back through a `DevicePrefs` setter, so the screen
 * redraws only when those flows emit. The screen shows one font-scale row per area, then theme
 * chips, then the "Escurecer e-mails" checkbox. On Android it hides the side-panel area, shortens
 * the area labels and drops the shortcut note. The test tags and `roundToStep` are public so tests
 * can find rows and check the slider rounding.
 */
package br.com.pritetec.inbox.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.Platform
import br.com.pritetec.inbox.currentPlatform
import br.com.pritetec.inbox.data.DevicePrefs
import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.data.ScreenBand
import br.com.pritetec.inbox.data.ThemeMode
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.shortcutOf
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ToolScreen
import br.com.pritetec.inbox.ui.theme.FontAreaScope

/** Etiqueta de cada área de fonte. */
val FontArea.label: String
    get() = when (this) {
        // Column labels end with " (coluna N)" because `FontAreaRow` cuts from that text on touch.
        // `Chrome` has no such suffix, so `substringBefore` returns its whole label.
        FontArea.Folders -> "Pastas (coluna 1)"
        FontArea.List -> "Lista de mensagens (coluna 2)"
        FontArea.Content -> "Conteúdo do e-mail (coluna 3)"
        FontArea.Side -> "Painel lateral (coluna 4)"
        FontArea.Chrome -> "Cabeçalhos, barras e menus"
    }

/**
 * These texts label the chips in `ThemeChoice`.
 */
private val ThemeMode.label: String
    get() = when (this) {
        ThemeMode.System -> "Seguir o sistema"
        ThemeMode.Light -> "Claro"
        ThemeMode.Dark -> "Escuro"
    }

/**
 * The leading icon on each theme chip.
 */
private val ThemeMode.icon: FaGlyph
    get() = when (this) {
        ThemeMode.System -> FaGlyph.CircleHalfStroke
        ThemeMode.Light -> FaGlyph.Sun
        ThemeMode.Dark -> FaGlyph.Moon
    }

/** Chave de teste do título com a faixa de largura atual. */
const val APPEARANCE_BAND_TAG = "appearance-band"

/**
 * For example, `FontArea.List` gives "font-area-list". Each row's `Column` carries this tag.
 */
fun fontAreaTag(area: FontArea) = "font-area-${area.name.lowercase()}"

/** Aparência: tamanhos de fonte por área, tema e escurecimento dos e-mails. */
@Composable
fun AppearanceScreen(device: DevicePrefs) {
    // `collectAsState()` with no initial value needs a `StateFlow`, so the first frame already
    // shows the current settings.
    val settings by device.settings.collectAsState()
    val band by device.band.collectAsState()
    ToolScreen("Aparência", FaGlyph.TextSize) {
        // A nota de atalhos só aparece fora do Android.
        if (currentPlatform() != Platform.Android) FontKeysNote()

        // Shows the width band whose values are being edited. Tests read it through
        // `APPEARANCE_BAND_TAG`.
        Text(
            "Ajustando a faixa ${band.range}",
            modifier = Modifier.testTag(APPEARANCE_BAND_TAG),
            style = MaterialTheme.typography.titleSmall,
        )
        // This one flag picks the storage explanation, hides `FontArea.Side` and trims the "
        // (coluna" hint from labels.
        val touch = currentPlatform() == Platform.Android
        InfoText(
            if (touch) "Os tamanhos de fonte ficam guardados na sua conta para o celular (o computador tem os seus). Tema e \"Escurecer e-mails\" valem em todos os aparelhos."
            else "Fontes, largura das colunas e painel lateral ficam guardados na sua conta para cada faixa de largura da janela: ${ScreenBand.entries.joinToString(", ") { it.label }}. Redimensionar a janela para outra faixa troca para os ajustes dela. Tema e \"Escurecer e-mails\" valem em todas.",
        )
        // No Android a área do painel lateral (FontArea.Side) não é listada.
        FontArea.entries.filterNot { touch && it == FontArea.Side }.forEach { area ->
            FontAreaRow(area, settings.fontScale(area), device, touch)
        }
        HorizontalDivider()
        // The highlighted chip comes from `settings.theme`, so a tap shows as selected only after
        // `setTheme` updates the flow.
        ThemeChoice(settings.theme) { device.setTheme(it) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checked state comes from `settings.darkenMail`. A toggle passes the new Boolean
            // to `setDarkenMail`.
            Checkbox(settings.darkenMail, onCheckedChange = device::setDarkenMail)
            Column {
                Text("Escurecer e-mails", style = MaterialTheme.typography.bodyLarge)
                InfoText(
                    "No tema escuro, adapta também os e-mails com cores próprias " +
                        "(newsletters). Desligado, eles aparecem numa folha clara.",
                )
            }
        }
    }
}

@Composable
private fun FontAreaRow(area: FontArea, percent: Int, device: DevicePrefs, touch: Boolean = false) {
    Column(Modifier.fillMaxWidth().testTag(fontAreaTag(area))) {
        Text(
            if (touch) area.label.substringBefore(" (coluna") else area.label,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Passes only a direction (-1 here, +1 for "Aumentar"). The amount of each step is
            // left to `stepFontScale`.
            IconAction(FaGlyph.MagnifyingGlassMinus, "Diminuir") {
                device.stepFontScale(area, -1)
            }
            // Each drag value goes through `roundToStep` before it is stored. For example, 137.4
            // becomes 13.74, rounds to 14 and is stored as 140, while 85.0 rounds half up to 90.
            // With `steps = 11`, the slider has 13 stops: 80, 90, …, 200.
            Slider(
                value = percent.toFloat(),
                onValueChange = { device.setFontScale(area, roundToStep(it)) },
                modifier = Modifier.weight(1f),
                valueRange = 80f..200f,
                // Passos de 10 pontos entre 80% e 200%.
                steps = 11,
            )
            IconAction(FaGlyph.MagnifyingGlassPlus, "Aumentar") {
                device.stepFontScale(area, +1)
            }
            // The minimum width keeps the row from shifting as the text changes between values
            // such as "80%" and "200%".
            Text("$percent%", modifier = Modifier.widthIn(min = 48.dp), style = MaterialTheme.typography.labelLarge)
            // Enabled only while the area's scale differs from 100.
            TextButton(
                onClick = { device.resetFontScale(area) },
                enabled = percent != 100,
            ) { Text("Redefinir") }
        }
        // Amostra de texto com a escala da área.
        FontAreaScope(area) {
            Text("Exemplo: o remetente, o assunto e o horário desta linha crescem aqui.")
        }
    }
}

/** Escolha de tema com chips. */
@Composable
private fun ThemeChoice(current: ThemeMode, onChoose: (ThemeMode) -> Unit) {
    Text("Tema", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    FlowRow(
        Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Creates one chip per `ThemeMode`, in entry order. Only the chip equal to `current` is
        // marked selected.
        ThemeMode.entries.forEach { mode ->
            FilterChip(
                selected = mode == current,
                onClick = { onChoose(mode) },
                label = { Text(mode.label) },
                leadingIcon = { FaIcon(mode.icon, null) },
            )
        }
    }
}

/** Arredonda para o múltiplo de 10 mais próximo. */
fun roundToStep(value: Float): Int =
    Math.round(value / 10) * 10

/** Nota com os atalhos de teclado e mouse que mudam o tamanho da fonte. */
@Composable
private fun FontKeysNote() {
    // If either the "bigger" or "smaller" shortcut is undefined, the function returns early and no
    // note is shown.
    val bigger = shortcutOf(ShortcutAction.FontBigger) ?: return
    val smaller = shortcutOf(ShortcutAction.FontSmaller) ?: return
    // The reset shortcut is optional. When present it adds a clause such as "; X volta ao padrão",
    // otherwise nothing is appended.
    val reset = shortcutOf(ShortcutAction.FontReset)?.let { "; $it volta ao padrão" } ?: ""
    InfoText(
        "Atalhos: $bigger e $smaller aumentam e diminuem a fonte da área onde você clicou" +
            " por último$reset. Ctrl + roda do mouse muda a fonte da área sob o mouse.",
    )
}
