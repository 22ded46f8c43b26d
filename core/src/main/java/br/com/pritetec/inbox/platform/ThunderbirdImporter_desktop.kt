package br.com.pritetec.inbox.platform

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** Implementação da plataforma atual, ou `null` se não houver. */
fun platformThunderbirdImporter(): ThunderbirdImporter? = DesktopThunderbirdImporter()

/** Copia um texto para a área de transferência do SO. Devolve `false` se a cópia falhar. */
fun copyTextToClipboard(text: String): Boolean = runCatching {
    // A null owner means no callback when another app replaces the contents; any exception thrown
    // here yields false.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}.isSuccess
