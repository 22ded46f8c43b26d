package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// A coluna de ícones é relativa à fonte (bodyLarge * 2.5), acompanhando o zoom da fonte.
val TREE_START = 12.dp // início do nível 0 da árvore
val TREE_GAP = 10.dp // espaçamento entre a coluna de ícones e o nível seguinte

/**
 * 16.sp text gives 40.dp at font scale 1, growing with the user's font size.
 */
@Composable fun treeIconColumn(): Dp = with(LocalDensity.current) {
    (MaterialTheme.typography.bodyLarge.fontSize * 2.5f).toDp()
}

// Cada nível desloca a linha pela largura fixa da coluna de ícones mais o espaçamento.
@Composable fun treeStart(level: Int): Dp = TREE_START + (treeIconColumn() + TREE_GAP) * level

/**
 * Text begins where the next level would start, just past this level's icon column and gap.
 */
@Composable fun treeTextStart(level: Int): Dp = treeStart(level + 1)

/**
 * The horizontal center of the level-0 icon column.
 */
@Composable fun subAccountStart(): Dp = treeStart(0) + treeIconColumn() / 2

@Composable fun TreeIconSlot(content: @Composable () -> Unit) = Box(Modifier.width(treeIconColumn()), contentAlignment = Alignment.Center) { content() }
