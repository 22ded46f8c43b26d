package br.com.pritetec.inbox.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/**
 * Reads the current [MainSpace] from the account list and the chosen space.
 */
@Composable
internal fun rememberSpace(vm: MainViewModel): MainSpace? {
    // Both flows are collected, so any change to the accounts or the chosen space recomposes the
    // caller.
    val accounts by vm.app.accounts.collectAsState()
    val chosen by vm.space.chosen.collectAsState()
    return MainSpace.current(accounts, chosen)
}
