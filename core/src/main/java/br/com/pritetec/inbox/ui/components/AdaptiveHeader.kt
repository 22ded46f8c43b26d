package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Linha de cabeçalho que se adapta à janela: [leading] (ícone ou imagem), o texto ([title] e,
 * abaixo, [body]) e [actions] no fim. Em janela estreita ([LocalNarrowWindow]) as ações descem
 * para uma linha própria, abaixo do texto. [spacing] separa as partes.
 *
 * Outros nomes dos mesmos espaços, como as telas os passam: [gap] e [belowApart] = [spacing];
 * [above] = [leading]; [ltext] e [content] = [title]; [subtitle], [primary] e [field] = [body];
 * [trailing], [secondary], [action] e [below] = [actions].
 */
@Composable
fun AdaptiveHeader(
    modifier: Modifier = Modifier,
    spacing: Dp = 8.dp,
    leading: (@Composable () -> Unit)? = null,
    title: (@Composable ColumnScope.() -> Unit)? = null,
    body: (@Composable ColumnScope.() -> Unit)? = null,
    gap: Dp = spacing,
    belowApart: Dp = gap,
    above: (@Composable () -> Unit)? = null,
    ltext: (@Composable ColumnScope.() -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
    subtitle: (@Composable ColumnScope.() -> Unit)? = null,
    primary: (@Composable ColumnScope.() -> Unit)? = null,
    field: (@Composable ColumnScope.() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    secondary: (@Composable RowScope.() -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    below: (@Composable RowScope.() -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    val space = belowApart
    val start = leading ?: above
    val head = title ?: ltext ?: content
    val text = body ?: subtitle ?: primary ?: field
    val end = actions ?: trailing ?: secondary ?: action ?: below
    val texts: @Composable RowScope.() -> Unit = {
        start?.invoke()
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            head?.invoke(this)
            text?.invoke(this)
        }
    }
    val ends: @Composable () -> Unit = {
        end?.let {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { it() }
        }
    }
    if (LocalNarrowWindow.current) {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(space)) {
            Row(horizontalArrangement = Arrangement.spacedBy(space), verticalAlignment = Alignment.CenterVertically, content = texts)
            ends()
        }
    } else {
        Row(modifier, horizontalArrangement = Arrangement.spacedBy(space), verticalAlignment = Alignment.CenterVertically) {
            texts()
            ends()
        }
    }
}
