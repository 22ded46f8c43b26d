package br.com.pritetec.inbox.ui.main

import kotlin.io.encoding.Base64

// Keyset token for the thread-list cursor: base64url of {"t":lastMessageAt,"id":threadId}, without padding.
object ThreadCursor {
    @OptIn(kotlin.io.encoding.ExperimentalEncodingApi::class)
    fun after(lastMessageAt: String, id: Long): String =
        Base64.UrlSafe.encode("""{"t":"$lastMessageAt","id":$id}""".encodeToByteArray()).trimEnd('=')
}
