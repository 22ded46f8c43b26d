package br.com.pritetec.inbox.ui.components

/**
 * Lê um `.ico`, um contêiner de imagens (a mesma imagem em várias resoluções), em que cada resolução
 * pode estar em PNG ou em bitmap BMP/DIB. Aqui escolhemos, olhando só o diretório e sem descomprimir
 * nada, a maior resolução: se ela for PNG, devolvemos os bytes do PNG nus; se não, viramos um `.ico`
 * de uma só entrada, contendo apenas essa resolução.
 */
internal object IcoImage {

    private const val HEADER = 6

    private const val ENTRY = 16

    /** Uma entrada do diretório vale 256 quando a dimensão veio como zero (significa exatamente isso). */
    private const val FULL_SIDE = 256

    /** `.ico` começa sempre com reserved (0x0000) seguido de type = 1. */
    fun isIco(bytes: ByteArray): Boolean =
        bytes.size > HEADER && bytes[0] == 0.toByte() && bytes[1] == 0.toByte() &&
            bytes[2] == 1.toByte() && bytes[3] == 0.toByte()

    /**
     * A maior resolução: a de maior lado, e, entre as de mesmo tamanho, a de maior profundidade de
     * cor. Se for PNG, devolve os bytes do PNG; senão, um `.ico` de uma entrada só. Bytes que não são
     * `.ico` voltam como vieram; `null` quando nenhuma entrada do diretório é válida.
     */
    fun largest(bytes: ByteArray): ByteArray? {
        if (!isIco(bytes)) return bytes
        // A count larger than the directory really holds is tolerated, because entry() drops
        // entries that run past the array.
        val count = u16(bytes, 4)
        val best = (0 until count)
            .mapNotNull { entry(bytes, HEADER + it * ENTRY) }
            .maxWithOrNull(compareBy<Entry> { it.side }.thenBy { it.bits }) ?: return null
        val data = bytes.copyOfRange(best.offset, best.offset + best.size)
        return if (startsWith(data, PNG_MAGIC)) data else singleEntryIco(bytes, best, data)
    }

    private class Entry(val at: Int, val side: Int, val bits: Int, val size: Int, val offset: Int)

    /** Os campos do diretório de uma entrada; `null` se os bytes a truncam ou se o tamanho/deslocamento não cabem. */
    private fun entry(bytes: ByteArray, at: Int): Entry? {
        if (at + ENTRY > bytes.size) return null
        val size = u32(bytes, at + 8)
        val offset = u32(bytes, at + 12)
        /**
         * u32 yields negative values for 2^31 and up, so those are rejected. The sum is widened to
         * Long so that offset + size cannot wrap around the bounds check.
         */
        if (size <= 0 || offset < 0 || offset.toLong() + size > bytes.size) return null
        /**
         * Only the width byte is read. The height byte is not compared.
         */
        val sides = bytes[at].toInt() and 0xFF
        return Entry(at, if (sides == 0) FULL_SIDE else sides, u16(bytes, at + 6), size, offset)
    }

    private val PNG_MAGIC = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)

    /** Um `.ico` de uma entrada só: cabeçalho, a entrada com o deslocamento reescrito, e ela mesma. */
    private fun singleEntryIco(bytes: ByteArray, entry: Entry, data: ByteArray): ByteArray {
        // Reserved 0, type 1, and an image count of 1.
        val header = byteArrayOf(0, 0, 1, 0, 1, 0)
        val dir = bytes.copyOfRange(entry.at, entry.at + ENTRY)
        val offset = HEADER + ENTRY
        // The image data sits right after the 6-byte header and one 16-byte entry, so its offset
        // becomes 22, written little-endian.
        for (i in 0..3) dir[12 + i] = (offset shr (8 * i)).toByte()
        return header + dir + data
    }

    private fun startsWith(bytes: ByteArray, prefix: ByteArray) =
        bytes.size >= prefix.size && prefix.indices.all { bytes[it] == prefix[it] }

    /** Inteiros little-endian sem sinal, como no diretório do `.ico`. */
    private fun u16(b: ByteArray, at: Int) =
        (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

    private fun u32(b: ByteArray, at: Int) = u16(b, at) or (u16(b, at + 2) shl 16)
}
