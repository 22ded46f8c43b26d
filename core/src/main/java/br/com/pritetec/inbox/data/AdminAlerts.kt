package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.RealtimeEvent
import br.com.pritetec.inbox.api.Registration
import br.com.pritetec.inbox.api.registrations
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The superadmin-only alerts: pending registrations and the auth-blocked
 * accounts. `blockedAccounts` is a reactive projection of the account list
 * combined with the pushed auth-blocked events; the account-sync state
 * mapping lives on the [AccountSyncStates] helper.
 */
class AdminAlerts(
    private val api: ApiClient,
    /** Registrations listing requires superadmin. */
    private val isSuperadmin: () -> Boolean,
    /** The account list [blockedAccounts] projects from. */
    accounts: StateFlow<List<Account>>,
    /** Scope for the lifetime collectors feeding [blockedAccounts]. */
    scope: CoroutineScope,
) {
    private val _registrations = MutableStateFlow<List<Registration>>(emptyList())
    val registrations: StateFlow<List<Registration>> = _registrations.asStateFlow()

    /* Pushed auth-blocked events per account id; a null value marks an
       account as unblocked. */
    private val authEvents = MutableStateFlow<Map<Long, BlockedAccount?>>(emptyMap())
    /**
     * Eager sharing with a seed from the current accounts gives a usable list before combine first
     * emits.
     */
    val blockedAccounts: StateFlow<List<BlockedAccount>> =
        combine(accounts, authEvents) { list, events -> AccountSyncStates.blocked(list, events) }
            .stateIn(scope, SharingStarted.Eagerly, AccountSyncStates.blocked(accounts.value, emptyMap()))

    init {
        /* Once an account carries a polled sync state, its pushed
           auth-blocked override is dropped; overrides for the other
           accounts are kept. */
        scope.launch {
            // StateFlow replays its current value to a new collector, so the first list is skipped
            // and pruning starts only with a later change to the account list.
            accounts.drop(1).collect { list ->
                val known = list.filter { it.syncState != null }.map { it.id }.toSet()
                authEvents.update { old -> old.filterKeys { it !in known } }
            }
        }
    }

    /** Pending sign-up requests; cleared when the user is not a superadmin. */
    suspend fun refreshRegistrations() {
        if (!isSuperadmin()) {
            _registrations.value = emptyList()
            return
        }
        try {
            _registrations.value = api.registrations()
        } catch (e: CancellationException) {
            // This rethrows only if this coroutine itself was cancelled; a cancellation raised
            // inside the call is treated like any other failure and keeps the last list.
            currentCoroutineContext().ensureActive()
        } catch (e: Exception) {
            // A failed refresh keeps the last known list.
        }
    }

    /* Pushed auth-blocked events. */

    fun onAuthBlocked(e: RealtimeEvent.AccountAuthBlocked) {
        // A later event for the same account replaces the earlier one.
        authEvents.update { it + (e.accountId to BlockedAccount(e.accountId, e.email, e.message)) }
    }

    fun onAuthUnblocked(accountId: Long) {
        // Stored as a null entry rather than removed, so an unblock stays distinct from having no
        // event until the next prune.
        authEvents.update { it + (accountId to null) }
    }

    fun clear() {
        _registrations.value = emptyList()
        authEvents.value = emptyMap()
    }
}
