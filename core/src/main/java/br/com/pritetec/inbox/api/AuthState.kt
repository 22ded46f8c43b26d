/*
 * Login state: either a signed-in user or logged out.
 */
package br.com.pritetec.inbox.api

sealed interface AuthState {
    /**
     * Both flags default to false.
     */
    data class LoggedOut(val expired: Boolean = false, val moved: Boolean = false) : AuthState
    data class LoggedIn(val user: User) : AuthState
}
