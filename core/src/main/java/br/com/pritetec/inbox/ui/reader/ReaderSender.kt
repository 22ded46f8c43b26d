package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.Platform
import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.currentPlatform
import br.com.pritetec.inbox.ui.components.Avatars
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.ProjectPalette
import br.com.pritetec.inbox.ui.components.Tip
import br.com.pritetec.inbox.ui.components.LocalNarrowWindow

/** Marcadores de teste dos controles do painel de leitura. */
const val READER_SENDER_TAG = "reader-sender"
const val READER_UNSUBSCRIBE_TAG = "reader-unsubscribe"

/**
 * Remetente da leitura: medalhão + nome (com o e-mail embaixo), e, à direita,
 * a ação de adicionar aos contatos (com um [extra] opcional ao lado). A chip
 * "Cancelar inscrição" aparece quando a mensagem a oferece (ver
 * [offersUnsubscribe]): ao lado das ações, ou embaixo do nome/e-mail quando a
 * janela é estreita ou não há e-mail distinto do nome.
 *
 * Quando NÃO há e-mail distinto do nome (remetente sem nome, ou com o próprio
 * endereço como nome), nome e e-mail se FUNDEM numa única linha (o endereço
 * sozinho, sem repeti-lo).
 */
@Composable
fun Sender(
    m: Message?,
    modifier: Modifier,
    onAddContact: (Address) -> Unit,
    extra: @Composable () -> Unit = {},
    onUnsubscribe: (Message) -> Unit,
) {
    val from = m?.from
    val name = from?.name?.takeIf { it.isNotBlank() } ?: from?.address ?: "(sem remetente)"
    // Endereço só quando é DISTINTO do nome (sem nome, o próprio endereço vira
    // o nome): aí nome e e-mail se fundem numa linha só.
    val email = from?.address?.takeIf { it != name }
    // Em janela estreita, ou sem e-mail distinto, a chip de cancelar inscrição
    // desce para baixo do nome em vez de ficar ao lado das ações.
    val unsubscribe = offersUnsubscribe(m)
    val narrow = LocalNarrowWindow.current
    val unsubscribeBelow = unsubscribe && (narrow || email == null)

    // Ações da linha de cima: adicionar contato + [extra] e, quando
    // vale, a chip de cancelar inscrição à direita.
    val lineActions: @Composable () -> Unit = {
        if (from != null) {
            // Only shown with a sender, since `onAddContact` needs an `Address`.
            IconAction(
                FaGlyph.UserPlus,
                "Adicionar aos contatos",
                onClick = { onAddContact(from) },
            )
        }
        extra()
        if (unsubscribe && !unsubscribeBelow) {
            // `m` is non-null here because `unsubscribe` is only true when `offersUnsubscribe` saw
            // a non-null message.
            UnsubscribeLink { onUnsubscribe(m!!) }
        }
    }
    // nome do remetente; o texto completo mostra o endereço formatado
    val nameText: @Composable () -> Unit = {
        HoverText(
            name,
            full = from?.display() ?: name,
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
            modifier = Modifier.testTag(READER_SENDER_TAG),
        )
    }
    // The outer Column exists so the chip from `UnsubscribeUnderEmail` can sit below the badge
    // row.
    Column(modifier) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // cor derivada do endereço, via [ProjectPalette]
            SenderBadge(name, seed = from?.address ?: name)
            if (email == null) {
                // uma linha só: o endereço (= nome) fundido com as ações
                // no extremo
                SenderLineRow(Modifier.weight(1f, fill = false)) {
                    // `fill = false` lets the name shrink and ellipsize so the actions stay
                    // visible at the end of the line.
                    Box(Modifier.weight(1f, fill = false)) { nameText() }
                    lineActions()
                }
            } else {
                // nome sobre o e-mail; a chip, quando desce, vem numa terceira linha
                Column(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    // With a distinct e-mail, the actions share the e-mail line, not the name
                    // line.
                    nameText()
                    SenderLineRow {
                        Box(Modifier.weight(1f, fill = false)) {
                            HoverText(
                                email,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        lineActions()
                    }
                    // The same `!!` reasoning applies. In this branch `unsubscribeBelow` is true
                    // only in a narrow window, since `email` is non-null.
                    if (unsubscribeBelow) UnsubscribeLink { onUnsubscribe(m!!) }
                }
            }
        }
        // Without a distinct e-mail, `unsubscribeBelow` equals `unsubscribe`, so the chip goes
        // under the whole row, indented past the badge. Passing null makes `UnsubscribeUnderEmail`
        // draw nothing.
        if (email == null) UnsubscribeUnderEmail(if (unsubscribeBelow) m else null, onUnsubscribe)
    }
}

/**
 * Se vale OFERECER "cancelar inscrição": só numa mensagem recebida que traz
 * `List-Unsubscribe`.
 */
private fun offersUnsubscribe(m: Message?) =
    m != null && m.direction == "in" && m.unsubscribe != null

/**
 * A chip sob a linha do nome, recuada para alinhar ao texto. Nada quando [m]
 * é nulo.
 */
@Composable
private fun UnsubscribeUnderEmail(m: Message?, onUnsubscribe: (Message) -> Unit) {
    if (m == null) return
    // The indent must follow the badge size in `SenderBadge` and the 10dp row spacing if either
    // changes.
    Box(Modifier.padding(start = 50.dp)) { // medalhão (40dp) + espaçamento (10dp)
        UnsubscribeLink { onUnsubscribe(m) }
    }
}

/** Linha com os itens centralizados na vertical e espaçados de 10dp. */
@Composable
private fun SenderLineRow(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/** Medalhão com a inicial do remetente, na cor derivada de [seed] */
@Composable
private fun SenderBadge(name: String, seed: String) {
    // The seed is lowercased so the same address in different letter case yields the same badge
    // color.
    val bg = ProjectPalette.background(null, seed.lowercase())
    androidx.compose.material3.Surface(
        shape = androidx.compose.foundation.shape.CircleShape,
        color = bg,
        modifier = Modifier.size(40.dp),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                Avatars.initial(name),
                color = ProjectPalette.onColor(bg),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Texto elipsizado que, quando **corta**, mostra [full]: num balão no mouse,
 * ou expandindo/recolhendo ao toque no Android. O corte só é medido quando
 * **recolhido**: expandido, o próprio expandir já revela. O elipsizado precisa
 * de largura limitada — passe `Modifier.weight`/`fillMaxWidth` do pai.
 */
@Composable
fun HoverText(
    text: String,
    full: String = text,
    style: TextStyle,
    color: Color = Color.Unspecified,
    maxLines: Int = 1,
    modifier: Modifier = Modifier,
    /** informa se o texto, recolhido, cortou (true) ou não (false) */
    onCut: (Boolean) -> Unit = {},
) {
    // `true` quando a versão RECOLHIDA corta o texto — vindo do `onTextLayout`
    var cut by remember(text) { mutableStateOf(false) }
    // TOQUE NÃO TEM HOVER: encosta-se na reticências para ler o texto inteiro.
    val expandable = currentPlatform() == Platform.Android
    // um texto novo não HERDA a expansão do anterior — a chave é o próprio
    // texto, como já é p/ o `cut`
    var expanded by remember(text) { mutableStateOf(false) }

    val label: @Composable () -> Unit = {
        SelectionContainer {
            Text(
                if (expanded) full else text,
                color = color,
                maxLines = if (expanded) Int.MAX_VALUE else maxLines,
                overflow = TextOverflow.Ellipsis,
                style = style,
                modifier = modifier,
                // MEDIÇÃO NO PRÓPRIO LAYOUT: enquanto recolhido, o
                // `TextLayoutResult` já traz o corte.
                onTextLayout = { result ->
                    if (!expanded && cut != result.hasVisualOverflow) {
                        cut = result.hasVisualOverflow
                        onCut(cut)
                    }
                },
            )
        }
    }
    if (expandable) {
        // toque: expande/recolhe, só quando o texto corta (ou já está expandido)
        Box(Modifier.clickable(enabled = cut || expanded) { expanded = !expanded }) { label() }
    } else {
        // MOUSE: cursor de texto; balão SÓ se cortar
        Box(Modifier.pointerHoverIcon(PointerIcon.Text, overrideDescendants = true)) {
            // The balloon wraps the label only when the collapsed text overflows. Uncut text gets
            // no tooltip.
            if (cut) Tip(full) { label() } else label()
        }
    }
}

/** Chip “Cancelar inscrição”; [onClick] trata o pedido */
@Composable
private fun UnsubscribeLink(onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Surface(
        shape = CircleShape,
        color = cs.primary.copy(alpha = .08f),
        modifier = Modifier.testTag(READER_UNSUBSCRIBE_TAG)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(onClick = onClick),
    ) {
        Text(
            "Cancelar inscrição",
            style = MaterialTheme.typography.labelMedium,
            color = cs.primary,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
        )
    }
}
