package br.com.pritetec.inbox.send

/**
 * Um anexo excede o limite por arquivo; a mensagem traz o nome e o tamanho.
 */
class AttachmentTooLargeException(
    val filename: String,
    val size: Long,
) : Exception(
    "“$filename” tem ${formatBytes(size)}; o limite por arquivo é " +
        "50 MB.",
)
