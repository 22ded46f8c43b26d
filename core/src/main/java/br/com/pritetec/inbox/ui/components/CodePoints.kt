@file:JvmName("FaGlyphKt")

package br.com.pritetec.inbox.ui.components

/** Converte um codepoint (BMP ou suplementar) em String; acima de 0xFFFF gera o par substituto. */
fun codePointToString(code: Int): String =
    if (code < 0x10000) code.toChar().toString()
    else {
        // v holds 20 bits: the top 10 form the lead surrogate, the low 10 the trail.
        val v = code - 0x10000
        charArrayOf(
            (0xD800 + (v shr 10)).toChar(),
            (0xDC00 + (v and 0x3FF)).toChar(),
        ).concatToString()
    }
