/*
 * Buckets an available width into three header layouts.
 */
package br.com.pritetec.inbox.ui.reader

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Classifica a largura disponível. */
enum class HeaderLayout {
    Wide, Narrow, Tiny;

    companion object {
        private val WIDE = 720.dp
        private val TINY = 420.dp

        /**
         * Lower bounds are inclusive: 720dp is Wide, 719dp and 420dp are Narrow, 419dp is Tiny.
         */
        fun of(width: Dp): HeaderLayout = when {
            width >= WIDE -> Wide
            width >= TINY -> Narrow
            else -> Tiny
        }
    }
}
