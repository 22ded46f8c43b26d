/*
 * Text connection whose received messages arrive on a channel, with suspending send, close-code
 * lookup and close.
 */
package br.com.pritetec.inbox.api

import kotlinx.coroutines.channels.Channel

interface WsConnection {
    val incoming: Channel<String>
    suspend fun send(text: String)
    suspend fun closeCode(): Short?
    suspend fun close()
}
