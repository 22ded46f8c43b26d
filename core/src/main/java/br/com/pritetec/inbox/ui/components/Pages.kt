/*
 * Page scaffolding shared by the tool tabs and the administration panes: the tool screen with its
 * title bar, the scrolling configuration page, the page header and the empty state shown where a
 * detail has nothing selected yet.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Fecha a aba de ferramenta em que a tela está; nulo fora de uma aba de ferramenta. */
val LocalToolClose: ProvidableCompositionLocal<(() -> Unit)?> = compositionLocalOf { null }

/** Margem das páginas roláveis: a barra de rolagem fica fora dela, na borda. */
private val PAGE_PADDING = PaddingValues(start = 24.dp, top = 20.dp, end = 12.dp, bottom = 24.dp)

/**
 * Tela de uma aba de ferramenta: barra de título com [icon], [title] e [actions], e o corpo
 * [content] rolável abaixo, na largura máxima das seções. Em janela estreita, a barra ganha o
 * "X" que fecha a aba ([LocalToolClose]). [action] é outro nome de [actions].
 */
@Composable
fun ToolScreen(
    title: String,
    icon: FaGlyph,
    actions: (@Composable RowScope.() -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = actions,
    content: @Composable ColumnScope.() -> Unit,
) {
    val close = LocalToolClose.current
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FaIcon(icon, null, size = MaterialTheme.typography.titleLarge.fontSize, color = MaterialTheme.colorScheme.primary)
            Text(
                title,
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            action?.invoke(this)
            if (close != null && LocalNarrowWindow.current) IconAction(FaGlyph.Xmark, "Fechar aba", onClick = close)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        ScrollArea(
            Modifier.weight(1f).fillMaxWidth(),
            PAGE_PADDING,
            verticalArrangement = Arrangement.spacedBy(Sections.gap),
            maxContentWidth = Sections.maxContentWidth,
            content = content,
        )
    }
}

/** Página de configuração rolável: seções uma abaixo da outra, na largura máxima das seções. */
@Composable
fun ConfigPage(content: @Composable ColumnScope.() -> Unit) {
    ScrollArea(
        Modifier.fillMaxSize(),
        PAGE_PADDING,
        verticalArrangement = Arrangement.spacedBy(Sections.gap),
        maxContentWidth = Sections.maxContentWidth,
        content = content,
    )
}

/**
 * Cabeçalho de página: [icon] (ou a imagem [leading], ex.: um avatar), [title] e [subtitle] abaixo,
 * e [actions] no fim da linha.
 *
 * Outros nomes dos mesmos espaços, como as telas os passam: [glyph] = [icon];
 * [desc], [description] e [lead] = [subtitle]; [avatar] = [leading].
 */
@Composable
fun PageHeader(
    title: String,
    subtitle: String? = null,
    icon: FaGlyph? = null,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    glyph: FaGlyph? = icon,
    desc: String? = null,
    description: String? = null,
    lead: String? = null,
    avatar: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val line = subtitle ?: desc ?: description ?: lead
    val image = leading ?: avatar
    Row(
        modifier.fillMaxWidth().padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when {
            image != null -> image()
            glyph != null -> FaIcon(glyph, null, size = MaterialTheme.typography.headlineSmall.fontSize, color = MaterialTheme.colorScheme.primary)
        }
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
            line?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        actions()
    }
}

/**
 * Estado vazio de um painel: ícone grande, [title], a dica [hint] e, se houver, [actions] (ex.: o
 * botão de criar), tudo centralizado.
 */
@Composable
fun EmptyState(
    icon: FaGlyph,
    title: String,
    hint: String? = null,
    modifier: Modifier = Modifier,
    actions: (@Composable ColumnScope.() -> Unit)? = null,
) {
    Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 420.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            FaIcon(icon, null, size = MaterialTheme.typography.displaySmall.fontSize, color = MaterialTheme.colorScheme.primary)
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            hint?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            }
            actions?.invoke(this)
        }
    }
}
