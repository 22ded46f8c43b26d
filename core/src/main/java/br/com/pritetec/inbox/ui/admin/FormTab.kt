package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SecondaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.Tip
import br.com.pritetec.inbox.ui.theme.LocalExtraColors

/** Uma aba identificada por [key]; [dirty] marca alterações pendentes. */
class FormTab(val key: String, val label: String, val icon: FaGlyph, val dirty: Boolean = false)

/** Test tag da aba identificada por [key]. */
fun formTabTag(key: String): String = "form-tab-$key"

/**
 * Barra de abas estilo Material 3 ([SecondaryScrollableTabRow]) — underline no ativo,
 * largura fluida. Cada aba mostra um ponto quando tem alteração local não salva.
 * Se nenhuma aba casa com [selected], a primeira fica ativa.
 */
@Composable
fun FormTabs(tabs: List<FormTab>, selected: String, onSelect: (String) -> Unit) {
    // indexOfFirst gives -1 when no key matches selected; clamping to 0 puts the indicator on the
    // first tab. No Tab then reports selected, since each Tab compares its own key directly.
    val idx = tabs.indexOfFirst { it.key == selected }.coerceAtLeast(0)
    SecondaryScrollableTabRow(
        selectedTabIndex = idx,
        containerColor = Color.Transparent,
        edgePadding = 0.dp,
        tabs = {
            tabs.forEach { t ->
                Tab(
                    selected = t.key == selected,
                    onClick = { onSelect(t.key) },
                    modifier = Modifier.testTag(formTabTag(t.key)),
                    text = {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Null description: the icon is decorative, and the label next to it
                            // already names the tab.
                            FaIcon(t.icon, null)
                            Text(t.label)
                            // The dot is composed only for dirty tabs, so clean tabs take no extra
                            // width.
                            if (t.dirty) DirtyDot()
                        }
                    },
                )
            }
        },
    )
}

/** Ponto discreto: sinaliza alteração não salva na aba. */
@Composable
private fun DirtyDot() {
    val attention = LocalExtraColors.current.attention
    // The dot has no text, so its content description is the only way a screen reader learns the
    // tab has unsaved changes.
    Box(
        Modifier
            .size(7.dp)
            .background(attention, CircleShape)
            .semantics { contentDescription = "alteração não salva" },
    )
}

/**
 * Tag compacta de efeito imediato ("aplica na hora", sem o "Salvar" do alto da tela).
 * O [Tip] mostra a explicação em [tip].
 */
@Composable
fun ImmediateBadge(
    tip: String? = "Este bloco aplica na hora, sem o “Salvar” do alto da tela",
) {
    // Sem [tip], a tag aparece sem a dica.
    val badge: @Composable () -> Unit = {
        val c = androidx.compose.material3.MaterialTheme.colorScheme
        Box(
            modifier = Modifier.segmentBackground(c.surfaceContainerHighest),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and the label share onSurfaceVariant so the badge reads as one muted
                // unit against the highest surface container.
                FaIcon(FaGlyph.Bolt, null, size = 10.sp,
                    tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant)
                Text(
                    "ao vivo",
                    style = AdminType.label,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    if (tip != null) Tip(tip, badge) else badge()
}

/** Fundo arredondado de um segmento compacto, como a tag de efeito imediato. */
private fun Modifier.segmentBackground(color: Color): Modifier =
    background(color, RoundedCornerShape(50))
