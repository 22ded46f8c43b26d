package br.com.pritetec.inbox.ui.main

import androidx.compose.ui.geometry.Offset

/**
 * Where a thread's long-press context menu was opened: the thread and the
 * offset it was opened at.
 */
internal data class MenuAt(val threadId: Long, val at: Offset)
