/*
 * States that RealtimeClient publishes: Connecting during each attempt, Connected once a link
 * opens, Disconnected after it ends or stop().
 */
package br.com.pritetec.inbox.api

enum class RealtimeStatus { Disconnected, Connecting, Connected }
