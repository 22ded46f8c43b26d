package br.com.pritetec.inbox.ui.components

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.dp
import java.awt.Cursor

/** Abaixo desta largura a janela conta como estreita (a faixa de celular de [br.com.pritetec.inbox.data.ScreenBand]). */
val NARROW_WINDOW = 600.dp

/** `true` quando a janela é mais estreita que [NARROW_WINDOW]; publicado pela raiz da UI. */
val LocalNarrowWindow = staticCompositionLocalOf { false }

/** Cursor de redimensionar na horizontal, para os divisores de coluna. */
val horizontalResizeIcon = PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR))
