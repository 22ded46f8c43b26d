package br.com.pritetec.inbox.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Paleta da marca. No escuro, Azul e Violeta usam variantes mais claras.
 */
object Brand {
    /** Azul #0E7BFF. */
    val Blue = Color(0xFF0E7BFF)

    /** Azul Navy #0B1433. */
    val Navy = Color(0xFF0B1433)

    /** Violeta #8A12F2. */
    val Violet = Color(0xFF8A12F2)

    /** Azul mais claro, para superficies escuras. */
    val BlueOnDark = Color(0xFF6FA3FF)

    /** Violeta mais claro, para superficies escuras. */
    val VioletOnDark = Color(0xFFC08BFF)
}
