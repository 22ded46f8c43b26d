package br.com.pritetec.inbox.platform

/** Metadados de um arquivo local importado. */
data class LocalFileInfo(
    val path: String,
    val filename: String,
    val mime: String,
    val size: Long,
    val sha256: String,
)
