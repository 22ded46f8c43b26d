/*
 * Describes a partial account update and turns it into a JSON object with snake_case keys, with
 * the helpers patchField and putLook writing the keys. isEmpty reuses toJson, so emptiness is
 * judged by the keys actually written, not by the Kotlin fields.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Atualização parcial de uma conta, serializada por [toJson]. */
data class AccountPatch(
    val displayName: String? = null,
    val clearDisplayName: Boolean = false,
    val password: String? = null,
    val signatureHtml: String? = null,
    val clearSignature: Boolean = false,
    val signatureOnNew: Boolean? = null,
    val signatureOnReply: Boolean? = null,
    val signatureOnForward: Boolean? = null,
    val syncEnabled: Boolean? = null,
    val imapHost: String? = null,
    val imapPort: Int? = null,
    val imapTls: Boolean? = null,
    val smtpHost: String? = null,
    val smtpPort: Int? = null,
    val smtpTls: Boolean? = null,
    val username: String? = null,
    val skipTest: Boolean = false,
    val look: LookPatch? = null,
    val iconUrl: String? = null,
) {
    fun toJson(): JsonObject = buildJsonObject {
        // Display name and signature pass a second flag, so the helper can be told to clear the
        // field instead of leaving it untouched.
        patchField("display_name", displayName, clearDisplayName)
        patchField("password", password)
        patchField("signature_html", signatureHtml, clearSignature)
        patchField("signature_on_new", signatureOnNew)
        patchField("signature_on_reply", signatureOnReply)
        patchField("signature_on_forward", signatureOnForward)
        patchField("sync_enabled", syncEnabled)
        patchField("imap_host", imapHost)
        patchField("imap_port", imapPort)
        patchField("imap_tls", imapTls)
        patchField("smtp_host", smtpHost)
        patchField("smtp_port", smtpPort)
        patchField("smtp_tls", smtpTls)
        patchField("username", username)
        // The key appears only when skipTest is true, so the default false adds nothing to the
        // object.
        if (skipTest) {
            put("skip_test", JsonPrimitive(true))
        }
        look?.let { putLook(it) }
        patchField("icon_url", iconUrl)
    }

    /**
     * Builds the whole JSON on every read, so a patch holding only skipTest = true is not empty.
     */
    val isEmpty: Boolean get() = toJson().isEmpty()
}
