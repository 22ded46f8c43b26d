package br.com.pritetec.inbox.ui.labels

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.MailLabel

/** Paleta dos marcadores e utilitários de cor. */
object LabelColors {
    val palette = listOf(
        "#D32F2F", "#F4511E", "#F6BF26", "#7CB342",
        "#0B8043", "#009688", "#039BE5", "#3F51B5",
        "#8E24AA", "#D81B60", "#795548", "#616161",
    )

    private const val HEX = 16
    private const val HEX_LEN = 6
    private const val OPAQUE = 0xFF000000L
    private const val GRAY = 0xFF757575L
    private const val LIGHT = 0.5f

    /** Cor hex ("#RRGGBB") → Color; inválida vira cinza. */
    fun parse(hex: String): Color {
        val clean = hex.removePrefix("#")
        // Only exactly six digits parse, so three- or eight-digit forms become GRAY. OR-ing in
        // OPAQUE forces full alpha: "D32F2F" becomes 0xFFD32F2F.
        if (clean.length == HEX_LEN) clean.toLongOrNull(HEX)?.let { return Color(OPAQUE or it) }
        return Color(GRAY)
    }

    /** Cor do texto por cima: preto no claro, branco no escuro. */
    fun onColor(c: Color): Color = if (c.luminance() > LIGHT) Color.Black else Color.White
}

/**
 * Aparência da etiqueta como "chip" colorido.
 *
 * A cor de fundo vem da própria etiqueta; a cor do texto é calculada a partir dela
 * para manter o contraste legível.
 */
@Composable
fun LabelChip(label: MailLabel, modifier: Modifier = Modifier) {
    val bg = LabelColors.parse(label.color)
    val fg = LabelColors.onColor(bg)
    // The description names the label so a screen reader announces it as a label.
    Surface(
        modifier = modifier.semantics { contentDescription = "Etiqueta ${label.name}" },
        shape = RoundedCornerShape(4.dp),
        color = bg,
        contentColor = fg,
    ) {
        // A single line with an ellipsis keeps a long label name from stretching the chip.
        Text(
            text = label.name,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Any scope other than "account" or "project" reads as private. A missing account or project id
 * leaves only the prefix, e.g. "Conta ".
 */
fun scopeLabel(label: MailLabel, accountEmail: (Long) -> String?, projectName: (Long) -> String?): String =
    when (label.scope) {
        "account" -> "Conta ${label.accountId?.let(accountEmail) ?: ""}"
        "project" -> "Projeto ${label.projectId?.let(projectName) ?: ""}"
        else -> "Minha (só eu vejo)"
    }
