package br.com.pritetec.inbox.api

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Manual update payload. Only non-null fields are sent.
 * Set disableWesMailer = true to send wesmailer_namecode=null (and skip wesmailer_token);
 * otherwise a namecode value updates Wes Mailer.
 */
data class ProjectPatch(
    val name: String? = null,
    val domain: String? = null,
    val active: Boolean? = null,
    val wesmailerNamecode: String? = null,
    val disableWesMailer: Boolean = false,
    val wesmailerToken: String? = null,
    val tone: String? = null,
    val signatureHtml: String? = null,
    val signatureTemplate: String? = null,
    val look: LookPatch? = null,
    val iconUrl: String? = null
) {
    fun toJson(): JsonObject = buildJsonObject {
        name?.let { put("name", JsonPrimitive(it)) }
        iconUrl?.let { put("icon_url", JsonPrimitive(it)) }
        domain?.let { put("domain", JsonPrimitive(it)) }
        active?.let { put("active", JsonPrimitive(it)) }
        when {
            // disableWesMailer wins over wesmailerNamecode: an explicit JSON null is sent even
            // when a namecode is set. A null namecode alone just leaves the key out.
            disableWesMailer -> put("wesmailer_namecode", JsonNull)
            wesmailerNamecode != null -> put("wesmailer_namecode", JsonPrimitive(wesmailerNamecode))
        }
        // The token is dropped whenever Wes Mailer is being disabled, so wesmailerToken has no
        // effect then.
        if (!disableWesMailer) {
            wesmailerToken?.let { put("wesmailer_token", JsonPrimitive(it)) }
        }
        tone?.let { put("tone", JsonPrimitive(it)) }
        signatureHtml?.let { put("signature_html", JsonPrimitive(it)) }
        // A blank template is sent as null to clear it.
        signatureTemplate?.let {
            put("signature_template", if (it.isBlank()) JsonNull else JsonPrimitive(it))
        }
        look?.let { putLook(it) }
    }

    /**
     * Rebuilds the JSON on every read. A blank signatureTemplate still makes the patch non-empty,
     * since it sends null.
     */
    val isEmpty: Boolean get() = toJson().isEmpty()
}
