/*
 * The app's drop-down menu, in the popover style, and its compact item: a denser row than the
 * Material item (whose minimum height is 48dp), with optional leading and trailing slots.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties

/** Opacidade do conteúdo de um item desabilitado. */
private const val DISABLED_ALPHA = 0.38f

/**
 * Menu suspenso do app, no estilo dos popovers ([Popover]). [focusable] = `false` deixa o foco
 * onde está (ex.: as sugestões abaixo de um campo em que se digita). [onDismissRequest] é outro
 * nome de [onDismiss].
 */
@Composable
fun AppMenu(
    expanded: Boolean,
    onDismiss: () -> Unit = {},
    focusable: Boolean = true,
    modifier: Modifier = Modifier,
    onDismissRequest: () -> Unit = onDismiss,
    content: @Composable ColumnScope.() -> Unit,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier.widthIn(max = Popover.maxWidth),
        properties = PopupProperties(focusable = focusable),
        shape = Popover.shape,
        containerColor = Popover.container,
        tonalElevation = 0.dp,
        shadowElevation = Popover.shadow,
        border = Popover.border,
        content = content,
    )
}

/**
 * Item compacto de [AppMenu]: [leadingIcon], o texto e [trailingIcon] numa linha baixa.
 * [selected] realça o item (ex.: o escolhido pelas setas); desabilitado, o item fica apagado e não
 * responde ao toque.
 *
 * Outros nomes dos mesmos espaços, como as telas os passam: [label], [title] e [ltext] = [text];
 * [icon] e [leading] = [leadingIcon]; [trailing] e [end] = [trailingIcon].
 */
@Composable
fun CompactMenuItem(
    text: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
    leadingIcon: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    trailingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    selected: Boolean = false,
    label: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    ltext: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    end: (@Composable () -> Unit)? = null,
) {
    val body = text ?: label ?: title ?: ltext
    val start = leadingIcon ?: icon ?: leading
    val last = trailingIcon ?: trailing ?: end
    val base = Popover.content
    val color = if (enabled) base else base.copy(alpha = DISABLED_ALPHA)
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 32.dp)
            .background(if (selected) Popover.hover else Color.Transparent, MaterialTheme.shapes.extraSmall)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(
            LocalContentColor provides color,
            LocalTextStyle provides MaterialTheme.typography.bodyMedium.copy(color = color),
        ) {
            start?.let { Box(contentAlignment = Alignment.Center) { it() } }
            Column(Modifier.weight(1f)) { body?.invoke() }
            last?.let { Box(contentAlignment = Alignment.Center) { it() } }
        }
    }
}
