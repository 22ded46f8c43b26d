package br.com.pritetec.inbox.jobs

import br.com.pritetec.inbox.ui.LoginViewModel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Jobs 8–11: signing in and the session's work. */
class SessionJobsTest {
    @Test
    fun signInReachesTheMainScreenWithTheStubsAccountsAndThreads() = job {
        val main = signIn()
        until { app.accounts.value.size == 2 }
        main.select(br.com.pritetec.inbox.ui.main.Selection.View("unified"))
        until { main.lists.state.value.items.isNotEmpty() }
        assertTrue(main.lists.state.value.items.any { it.subject == "Boletos do mês" })
    }

    @Test
    fun aWrongPasswordStaysOnTheLoginScreenWithTheReason() = job {
        val login = LoginViewModel(app, platform, scope)
        login.update { copy(serverUrl = stub.url, email = stub.settings.email, password = "errada") }
        login.submit()
        until { !login.state.value.busy && login.state.value.error != null }
        assertEquals("E-mail, senha ou código incorretos.", login.state.value.error)
        assertEquals(null, app.session.user)
    }
}
