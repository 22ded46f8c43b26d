/*
 * Suspending factory that opens a connection for a URL and token, possibly yielding null.
 */
package br.com.pritetec.inbox.api

interface WsConnector {
    suspend fun connect(url: String, token: String): WsConnection?
}
