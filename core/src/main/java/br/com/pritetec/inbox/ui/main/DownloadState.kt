package br.com.pritetec.inbox.ui.main

/** State of a download. */
data class DownloadState(
    val received: Long,
    val total: Long,
    val path: String?,
    val error: String? = null,
)
