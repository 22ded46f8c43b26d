package br.com.pritetec.inbox.api

private const val ROUTE_MISSING = "Rota inexistente."

/**
 * User-facing text asking the user to confirm the new server address and sign in again.
 */
const val SERVER_MOVED_MESSAGE =
    "O endereço do servidor mudou. Confira com a sua empresa o endereço novo e entre de novo."
