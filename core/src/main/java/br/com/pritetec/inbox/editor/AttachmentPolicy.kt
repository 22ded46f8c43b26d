package br.com.pritetec.inbox.editor

import java.util.Locale

/**
 * Policy de anexos — heurística LOCAL e conservadora.
 *
 * Não substitui antivírus/proveniência/sandbox. Objetivo: alertas proporcionais
 * e segurança de mecanismo (nome, path traversal, execução).
 *
 * Regra principal: a extensão REAL é tudo depois do ÚLTIMO ponto
 * ("boleto.pdf.exe" → "exe", não "pdf"), ignorando invisíveis/bidi/zero-width.
 */
object AttachmentPolicy {

    enum class Risk(val label: String) {
        Executable("programa ou script, que pode instalar programas ou rodar código no computador"),
        Macro("documento do Office com macro, que pode rodar código no computador"),
        Archive("arquivo compactado, que pode esconder programas dentro"),
    }

    // ---- Extensões de risco ---------------------------------------------------

    private val executable = setOf(
        "exe", "msi", "bat", "cmd", "com", "scr", "ps1", "vbs", "js", "jse",
        "wsf", "hta", "lnk", "reg", "jar", "dll", "cpl", "msc", "iso", "img",
        "vhd",
    )
    private val macro = setOf("docm", "xlsm", "pptm", "dotm", "xltm")
    private val archive = setOf("zip", "rar", "7z")

    /**
     * Caracteres invisíveis/bidi usados em nomes enganosos
     * ("invoice- gpj.exe" RLO): zero-width, LRM/RLM, LRE..RLO, isolates,
     * WORD JOINER/BOM e controles C0/DEL.
     */
    private val invisible = Regex(
        "[\\u0000-\\u001F\\u007F\\u200B-\\u200F\\u202A-\\u202E\\u2060-\\u2069\\uFEFF]",
    )

    /** MIME genérico ("tanto faz"): a extensão manda. */
    private val generic = setOf(
        "", "application/octet-stream", "binary/octet-stream",
        "application/x-download", "application/force-download",
        "application/unknown", "application/binary", "application/x-binary",
    )

    /** MIMEs usuais de executáveis. */
    private val exeMimes = setOf(
        "application/x-msdownload", "application/x-dosexec",
        "application/vnd.microsoft.portable-executable",
        "application/x-msdos-program", "application/x-executable",
        "application/x-ms-dos-executable",
    )
    private val zipMimes = setOf(
        "application/zip", "application/x-zip-compressed", "application/x-zip",
    )

    /**
     * Mapa extensão REAL → MIMEs PLAUSÍVEIS. Extensão desconhecida → sem aviso.
     */
    private val expected: Map<String, Set<String>> = buildMap {
        // Documentos / texto
        put("pdf", setOf("application/pdf", "application/x-pdf"))
        put("txt", setOf("text/plain"))
        put("csv", setOf("text/csv", "text/plain", "application/csv", "application/vnd.ms-excel", "text/comma-separated-values"))
        put("htm", setOf("text/html"))
        put("html", setOf("text/html"))
        put("xml", setOf("application/xml", "text/xml"))
        put("json", setOf("application/json", "text/plain"))
        put("rtf", setOf("application/rtf", "text/rtf"))
        put("eml", setOf("message/rfc822"))
        put("ics", setOf("text/calendar"))
        // Imagens / mídia
        put("jpg", setOf("image/jpeg", "image/jpg", "image/pjpeg"))
        put("jpeg", setOf("image/jpeg", "image/jpg", "image/pjpeg"))
        put("png", setOf("image/png", "image/x-png"))
        put("gif", setOf("image/gif"))
        put("webp", setOf("image/webp"))
        put("bmp", setOf("image/bmp", "image/x-bmp", "image/x-ms-bmp"))
        put("svg", setOf("image/svg+xml"))
        put("tif", setOf("image/tiff"))
        put("tiff", setOf("image/tiff"))
        put("heic", setOf("image/heic", "image/heif"))
        put("mp3", setOf("audio/mpeg", "audio/mp3"))
        put("wav", setOf("audio/wav", "audio/x-wav", "audio/wave"))
        put("ogg", setOf("audio/ogg", "video/ogg", "application/ogg"))
        put("mp4", setOf("video/mp4", "audio/mp4"))
        // Office
        put("doc", setOf("application/msword"))
        put("dot", setOf("application/msword"))
        put("docx", setOf("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
        put("docm", setOf("application/vnd.ms-word.document.macroenabled.12"))
        put("dotm", setOf("application/vnd.ms-word.template.macroenabled.12"))
        put("xls", setOf("application/vnd.ms-excel"))
        put("xlsx", setOf("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
        put("xlsm", setOf("application/vnd.ms-excel.sheet.macroenabled.12"))
        put("xltm", setOf("application/vnd.ms-excel.template.macroenabled.12"))
        put("ppt", setOf("application/vnd.ms-powerpoint"))
        put("pptx", setOf("application/vnd.openxmlformats-officedocument.presentationml.presentation"))
        put("pptm", setOf("application/vnd.ms-powerpoint.presentation.macroenabled.12"))
        put("odt", setOf("application/vnd.oasis.opendocument.text"))
        put("ods", setOf("application/vnd.oasis.opendocument.spreadsheet"))
        put("odp", setOf("application/vnd.oasis.opendocument.presentation"))
        // Compactados
        put("zip", zipMimes)
        put("rar", setOf("application/vnd.rar", "application/x-rar-compressed", "application/x-rar"))
        put("7z", setOf("application/x-7z-compressed"))
        // Risco de execução → mime de binário PLAUSÍVEL permite (sem duplicar aviso)
        put("exe", exeMimes)
        put("dll", exeMimes)
        put("scr", exeMimes)
        put("com", exeMimes)
        put("msi", setOf("application/x-msi", "application/x-ms-installer", "application/x-msdownload", "application/x-ole-storage"))
        put("js", setOf("application/javascript", "text/javascript", "application/x-javascript"))
        // A jar is a zip container, so zip MIMEs are plausible for it.
        put("jar", setOf("application/java-archive", "application/x-java-archive") + zipMimes)
        put("bat", setOf("application/x-bat", "application/x-msdownload", "text/plain"))
        put("cmd", setOf("application/x-bat", "application/x-msdownload", "text/plain"))
        put("ps1", setOf("text/plain", "application/x-powershell"))
        put("vbs", setOf("text/vbscript", "application/x-vbscript", "text/plain"))
        put("iso", setOf("application/x-iso9660-image", "application/x-cd-image"))
    }

    /**
     * MIME de risco (executável, script, macro, compactado) → extensões
     * plausíveis (lista curta). Essencial: o MIME informado nunca pode AFROUXAR
     * a extensão real (ex.: application/x-msi + "boleto.pdf" avisa porque "pdf"
     * não é plausível).
     */
    private val riskyMimes: Map<String, Set<String>> = buildMap {
        // Executable MIMEs also allow msi and cpl. "cpl" has no entry in expected, so it passes
        // the mismatch check and is flagged only by risk().
        for (m in exeMimes) {
            put(m, setOf("exe", "dll", "scr", "com", "msi", "cpl"))
        }
        put("application/x-msi", setOf("msi"))
        put("application/x-ms-installer", setOf("msi"))
        put("application/javascript", setOf("js", "mjs"))
        put("application/x-javascript", setOf("js", "mjs"))
        put("text/javascript", setOf("js", "mjs"))
        put("application/hta", setOf("hta"))
        put("application/x-bat", setOf("bat", "cmd"))
        put("application/java-archive", setOf("jar"))
        put("application/vnd.ms-word.document.macroenabled.12", setOf("docm"))
        put("application/vnd.ms-excel.sheet.macroenabled.12", setOf("xlsm"))
        put("application/vnd.ms-powerpoint.presentation.macroenabled.12", setOf("pptm"))
        put("application/vnd.rar", setOf("rar"))
        put("application/x-rar-compressed", setOf("rar"))
        put("application/x-7z-compressed", setOf("7z"))
    }

    // ---- API pública ----------------------------------------------------------

    /** Higienização visual: remove invisíveis/bidi da exibição. */
    fun displayName(filename: String): String =
        filename.replace(invisible, "").trim().ifEmpty { "anexo" }

    /**
     * Última extensão significativa (após o ÚLTIMO ponto). "boleto.pdf.exe" →
     * "exe"; "readme." → "". Heurística NÃO detecta .tar.gz (fica "gz").
     * Lida com caminhos/backslashes de entrada.
     */
    fun realExtension(filename: String): String {
        // Invisible and bidi characters are stripped first, so an RLO cannot hide the real
        // extension. Trailing dots and spaces are trimmed before taking the last path segment, so
        // "nota.exe. " gives "exe".
        val flat = displayName(filename)
            .trimEnd('.', ' ')
            .substringAfterLast('/')
            .substringAfterLast('\\')
        val dot = flat.lastIndexOf('.')
        // A dot at index 0 is a leading dot, not an extension, so ".env" gives "". A name without
        // a dot also gives "".
        if (dot <= 0 || dot == flat.length - 1) return ""
        return flat.substring(dot + 1).lowercase(Locale.ROOT)
    }

    /** Nível de risco por extensão real (null = sem aviso por extensão). */
    fun risk(filename: String): Risk? {
        // The real extension is lowercased, so "FATURA.EXE" and "boleto.pdf.exe" both match "exe".
        val ext = realExtension(filename)
        return when {
            ext in executable -> Risk.Executable
            ext in macro -> Risk.Macro
            ext in archive -> Risk.Archive
            else -> null
        }
    }

    /**
     * This looks only at the extension. A MIME mismatch alone does not make a file risky here.
     */
    fun isRisky(filename: String): Boolean = risk(filename) != null

    /**
     * Parameters are dropped and case is folded: "Text/Plain; charset=UTF-8" becomes "text/plain".
     * A null MIME becomes "", which generic treats as no information.
     */
    private fun normalizeMime(mime: String?): String =
        (mime ?: "").substringBefore(';').trim().lowercase(Locale.ROOT)

    /**
     * Tipo informado INCOMPATÍVEL com a extensão real. Usa mapa de MIMEs
     * plausíveis por tipo real, evitando falso aviso em MIMEs diferentes porém
     * corretos. Nunca avisa para MIME genérico nem extensão desconhecida.
     */
    fun mimeMismatch(filename: String, mime: String?): Boolean {
        val m = normalizeMime(mime)
        if (m in generic) return false
        val ext = realExtension(filename)
        // MIME de risco: se a extensão real não estiver na lista curta de
        // plausíveis, é mismatch; senão segue para o mapa por extensão.
        riskyMimes[m]?.let { plausible ->
            if (ext !in plausible) return true
        }
        // An unknown extension, including "", never warns unless the risky-MIME check above
        // already returned true.
        val ok = expected[ext] ?: return false // extensão desconhecida: sem aviso
        return m !in ok
    }

    /** Precisa de CONFIRMAÇÃO ANTES de anexar. */
    fun needsConfirmation(filename: String, mime: String?): Boolean =
        isRisky(filename) || mimeMismatch(filename, mime)

    /**
     * Texto do aviso de confirmação; null se nenhum aviso se aplica.
     * O mismatch cita o tipo INFORMADO para o usuário reconciliar o que vê.
     */
    fun warningText(
        filename: String,
        mime: String,
    ): String? {
        val labels = buildList {
            if (risk(filename) != null) add("Tipo de risco (.${realExtension(filename)})")
            if (mimeMismatch(filename, mime)) {
                // This quotes the MIME as received, parameters included, not the normalized form
                // used for the comparison.
                add("o tipo informado ($mime) não bate com a extensão")
            }
        }
        // "nota.pdf.exe" sent as application/pdf gets both parts: "⚠ Tipo de risco (.exe) · o tipo
        // informado (application/pdf) não bate com a extensão".
        return if (labels.isEmpty()) null else "⚠ " + labels.joinToString(" · ")
    }

    /**
     * Reservados MS-DOS/Windows: "aux", "aux.txt", "COM1"... recebem prefixo
     * "_" no nome seguro.
     */
    private val reservedWindows = Regex(
        "^(con|prn|aux|nul|com[0-9]|lpt[0-9])(\\..*)?$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Nome seguro para gravar o anexo: sem separadores, sem invisíveis/bidi,
     * sem nome reservado, nunca vazio. Preserva a extensão real.
     */
    fun safeFileName(filename: String): String {
        // Separators and other characters forbidden in Windows names turn into "_" before
        // trimming. So "../x" becomes ".._x" and then "_x", and no leading dot survives.
        var safe = displayName(filename)
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .trimEnd('.', ' ')
            .trimStart('.', ' ')
            .ifEmpty { "anexo" }
        // This runs after replacement and trimming, so it sees the final stem. "aux.txt" becomes
        // "_aux.txt".
        if (reservedWindows.matches(safe)) safe = "_$safe"
        // Limite de 180 preservando a extensão REAL (se ela couber).
        if (safe.length > 180) {
            // An extension of 180 chars or more is dropped, and the name is cut to 179 chars.
            val ext = realExtension(safe).let { if (it.length >= 180) "" else it }
            // The root cannot become empty here, because leading dots and spaces were already
            // trimmed above.
            val root = safe.take(180 - ext.length - 1).trimEnd('.', ' ')
            safe = if (ext.isNotEmpty()) "$root.$ext" else root
        }
        return safe
    }
}
