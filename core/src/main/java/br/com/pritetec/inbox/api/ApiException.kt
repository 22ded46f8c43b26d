package br.com.pritetec.inbox.api

/**
 * A non-2xx response from the backend, normalized. `receivedBytes`, `accountId`, `reason` and
 * `skipped` are optional pass-through extras.
 */
class ApiException(
    /** HTTP status of the failed response. */
    val status: Int,
    /** Machine-readable error code. */
    val code: String,
    override val message: String,
    val receivedBytes: Long? = null,
    val accountId: Long? = null,
    val reason: String? = null,
    val skipped: Int? = null,
) : Exception(message) {

    /** True for the transient classes worth retrying later (5xx, 429, 408 timeout). */
    val isTransient: Boolean
        get() = status >= 500 || status == 429 || status == 408
}
