/*
 * Handles the user menu's logout by suspending on the view model's app logout.
 */
package br.com.pritetec.inbox.ui.main

internal suspend fun logoutFromUserMenu(vm: MainViewModel) {
    vm.app.logout()
}
