/*
 * Models the events the server pushes in real time, parses them from JSON, and builds the outgoing
 * ping and typing frames. Incoming text goes through parse(String) into a JsonObject, and
 * parse(JsonObject) then switches on its "type" field to build one RealtimeEvent subtype. Fields
 * are read with the tolerant str and long extensions. Bad JSON, a missing type, or a required
 * field that is absent gives null. Some types fall back to Unknown when their key field is
 * missing, and unlisted types always do.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Fixed keepalive frame that RealtimeClient's pinger sends after each ping interval and right
 * after a wake.
 */
const val PING_MESSAGE = """{"type":"ping"}"""

/** Lê campo string/numérico de um evento do servidor de forma tolerante (ids como string
 * ou número; ausência = null). Nunca lança. */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Takes a JSON number or a string of digits, so {"id":42} and {"id":"42"} both give 42. A
 * fractional or non-numeric value, an object, JSON null or an absent key gives null.
 */
fun JsonObject.long(key: String): Long? =
    (this[key] as? JsonPrimitive)?.longOrNull ?: (this[key] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()

/** Frame de indicador de digitando. */
fun typingMessage(threadId: Long): String =
    buildJsonObject {
        // For thread 7 this yields {"type":"typing","thread_id":7}; thread_id is written as a JSON
        // number, not a string.
        put("type", JsonPrimitive("typing"))
        put("thread_id", JsonPrimitive(threadId))
    }.toString()

/** Eventos recebidos em tempo real. */
sealed interface RealtimeEvent {
    // Only threadId is required when parsing. Direction defaults to "in" and subject to empty, and
    // from is decoded as an Address only when the key is present.
    data class MessageNew(
        val threadId: Long,
        val accountId: Long?,
        val folderId: Long?,
        val direction: String,
        val subject: String,
        val from: Address?,
    ) : RealtimeEvent

    // thread is set only when the frame carries a JSON object under "thread"; otherwise only the
    // id is known.
    data class ThreadUpdated(val threadId: Long, val thread: ThreadSummary? = null) : RealtimeEvent
    data class ThreadDeleted(val threadId: Long) : RealtimeEvent
    // client_uuid and status are both required, and a frame missing either parses to null rather
    // than Unknown.
    data class OutboxUpdated(
        val clientUuid: String,
        val status: String,
        val error: String?,
        val deliveryStatus: String? = null,
        val deliveryDetail: String? = null,
        val threadId: Long? = null,
    ) : RealtimeEvent {
        /**
         * Copies every field except threadId into an OutboxStatus.
         */
        fun toStatus() = OutboxStatus(
            clientUuid = clientUuid,
            status = status,
            error = error,
            deliveryStatus = deliveryStatus,
            deliveryDetail = deliveryDetail,
        )
    }
    // All fields are optional, so even a bare {"type":"connector.failed"} produces this event.
    data class ConnectorFailed(val threadId: Long?, val action: String?, val error: String?) : RealtimeEvent
    // Both thread_id and a user object are required; without either, parse returns null.
    data class Typing(val threadId: Long, val user: EventUser) : RealtimeEvent
    // Every field is nullable, so this is built from whatever registration keys the frame happens
    // to carry.
    data class RegistrationCreated(
        val registrationId: Long?,
        val slug: String?,
        val name: String?,
        val kind: String?,
    ) : RealtimeEvent

    // account_id is required and email defaults to empty. auth_failures is read as a Long and
    // narrowed with toInt().
    data class AccountAuthBlocked(
        val accountId: Long,
        val email: String,
        val message: String?,
        val authFailures: Int? = null,
        val authBlockedAt: String? = null,
    ) : RealtimeEvent
    data class AccountAuthUnblocked(val accountId: Long) : RealtimeEvent
    data class AccountFoldersUpdated(val accountId: Long) : RealtimeEvent
    // A draft frame without client_uuid becomes Unknown instead of null.
    data class DraftUpdated(val clientUuid: String) : RealtimeEvent
    data class DraftDeleted(val clientUuid: String) : RealtimeEvent
    // summary defaults to an empty string when absent.
    data class AgentActed(val connectionId: Long?, val summary: String) : RealtimeEvent
    // Carries no payload; the single instance is returned whenever the type matches.
    data object LabelsChanged : RealtimeEvent
    // The "id" key is read twice, as a number into id and as text into key. So 12 gives id 12 and
    // key "12", while "abc" gives id null and key "abc".
    data class AdminChanged(
        val entity: String,
        val action: String,
        val id: Long?,
        val key: String?,
        val projectId: Long?,
        val accountId: Long?,
        val byUserId: Long?,
        val agentName: String?,
        val byDeviceId: Long? = null,
    ) : RealtimeEvent

    /** Comando de tela enviado por um agente para o app executar */
    data class AgentUi(
        val commandId: String,
        val cmd: String,
        val agentName: String,
        val expiresAt: String?,
    ) : RealtimeEvent
    // device_id is required; platform and name default to empty.
    data class DeviceLogin(val deviceId: Long, val platform: String, val name: String) : RealtimeEvent
    // email is required, and the frame parses to null without it.
    data class LoginEmailBlocked(val userId: Long?, val email: String, val name: String?) : RealtimeEvent
    // Returned for a "pong" frame; carries nothing.
    data object Pong : RealtimeEvent
    // Holds the raw type for unlisted types, and for admin.changed, draft and agent.ui frames that
    // lack their key field.
    data class Unknown(val type: String) : RealtimeEvent

    companion object {
        /**
         * Text that is not valid JSON, or JSON that is not an object, gives null before any type
         * check. Both failures are caught by runCatching.
         */
        fun parse(text: String): RealtimeEvent? {
            val obj = runCatching { apiJson.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null
            return parse(obj)
        }

        /**
         * Returns null when type is absent or not a primitive, or when a required read or nested
         * decode throws. Otherwise it returns the matching event or Unknown(type).
         */
        fun parse(obj: JsonObject): RealtimeEvent? {
            // A numeric type such as 5 reads as "5" and ends in Unknown("5").
            val type = obj.str("type") ?: return null
            // Every NullPointerException from a !! and every serialization failure becomes null,
            // so a bad frame never throws to the caller.
            return runCatching {
                when (type) {
                    "pong" -> Pong
                    "message.new" -> MessageNew(
                        threadId = obj.long("thread_id")!!,
                        accountId = obj.long("account_id"),
                        folderId = obj.long("folder_id"),
                        direction = obj.str("direction") ?: "in",
                        subject = obj.str("subject") ?: "",
                        from = obj["from"]?.let { apiJson.decodeFromJsonElement(Address.serializer(), it) },
                    )
                    "thread.updated" -> ThreadUpdated(
                        threadId = obj.long("thread_id")!!,
                        thread = (obj["thread"] as? JsonObject)?.let {
                            // If the thread object fails to decode, the whole event becomes null,
                            // not just the thread field.
                            apiJson.decodeFromJsonElement(ThreadSummary.serializer(), it)
                        },
                    )
                    "thread.deleted" -> ThreadDeleted(obj.long("thread_id")!!)
                    "outbox.updated" -> OutboxUpdated(
                        clientUuid = obj.str("client_uuid")!!,
                        status = obj.str("status")!!,
                        error = obj.str("error"),
                        deliveryStatus = obj.str("delivery_status"),
                        deliveryDetail = obj.str("delivery_detail"),
                        threadId = obj.long("thread_id"),
                    )
                    "connector.failed" -> ConnectorFailed(
                        threadId = obj.long("thread_id"),
                        action = obj.str("action"),
                        error = obj.str("error"),
                    )
                    "typing" -> Typing(
                        threadId = obj.long("thread_id")!!,
                        user = apiJson.decodeFromJsonElement(EventUser.serializer(), obj["user"]!!),
                    )
                    "registration.created" -> RegistrationCreated(
                        registrationId = obj.long("registration_id"),
                        slug = obj.str("slug"),
                        name = obj.str("name"),
                        kind = obj.str("kind"),
                    )
                    "admin.changed" -> {
                        // runCatching is inline, so this return exits parse itself with Unknown.
                        // entity is the only required field here.
                        val entity = obj.str("entity") ?: return Unknown(type)
                        // When by is absent or not an object, byUserId, agentName and byDeviceId
                        // are all null.
                        val by = obj["by"] as? JsonObject
                        // action falls back to "updated" when the frame omits it.
                        AdminChanged(
                            entity = entity,
                            action = obj.str("action") ?: "updated",
                            id = obj.long("id"),
                            key = obj.str("id"),
                            projectId = obj.long("project_id"),
                            accountId = obj.long("account_id"),
                            byUserId = by?.long("user_id"),
                            agentName = (by?.get("agent") as? JsonObject)?.str("name"),
                            byDeviceId = by?.long("device_id"),
                        )
                    }
                    "device.login" -> DeviceLogin(
                        deviceId = obj.long("device_id")!!,
                        platform = obj.str("platform") ?: "",
                        name = obj.str("name") ?: "",
                    )
                    "account.auth_blocked" -> AccountAuthBlocked(
                        accountId = obj.long("account_id")!!,
                        email = obj.str("email") ?: "",
                        message = obj.str("message"),
                        authFailures = obj.long("auth_failures")?.toInt(),
                        authBlockedAt = obj.str("auth_blocked_at"),
                    )
                    "labels.changed" -> LabelsChanged
                    "account.folders_updated" -> AccountFoldersUpdated(obj.long("account_id")!!)
                    "account.auth_unblocked" -> AccountAuthUnblocked(obj.long("account_id")!!)
                    "login.email_blocked" -> LoginEmailBlocked(
                        userId = obj.long("user_id"),
                        email = obj.str("email")!!,
                        name = obj.str("name"),
                    )
                    "draft.updated" -> DraftUpdated(obj.str("client_uuid") ?: return Unknown(type))
                    "draft.deleted" -> DraftDeleted(obj.str("client_uuid") ?: return Unknown(type))
                    "agent.action" -> AgentActed(
                        connectionId = obj.long("connection_id"),
                        summary = obj.str("summary") ?: "",
                    )
                    "agent.ui" -> {
                        // Without command_id there is nothing to address the command by, so the
                        // frame becomes Unknown.
                        val commandId = obj.str("command_id") ?: return Unknown(type)
                        val agent = obj["agent"] as? JsonObject
                        // cmd defaults to empty, and agentName falls back to "Agente" when the
                        // agent object or its name is missing.
                        AgentUi(
                            commandId = commandId,
                            cmd = obj.str("cmd") ?: "",
                            agentName = agent?.str("name") ?: "Agente",
                            expiresAt = obj.str("expires_at"),
                        )
                    }
                    else -> Unknown(type)
                }
            }.getOrNull()
        }
    }
}
