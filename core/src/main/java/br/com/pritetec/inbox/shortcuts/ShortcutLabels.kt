package br.com.pritetec.inbox.shortcuts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import br.com.pritetec.inbox.Platform
import br.com.pritetec.inbox.currentPlatform

/** Mapa de atalhos vigente, para as etiquetas ao longo da interface. */
val LocalShortcutMap = staticCompositionLocalOf { ShortcutMap() }

/** A etiqueta com a combinação da ação entre parênteses. Se a ação não tem combinação, a
 * etiqueta volta como veio. */
@Composable
fun withShortcut(text: String, action: ShortcutAction): String =
    shortcutOf(action)?.let { "$text ($it)" } ?: text

/** O texto da combinação da ação no mapa vigente; no Android, nenhum. */
@Composable
fun shortcutOf(action: ShortcutAction): String? =
    if (currentPlatform() == Platform.Android) null else LocalShortcutMap.current.label(action)
