package br.com.pritetec.inbox.api

import br.com.pritetec.inbox.platform.SecretStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Gerencia a sessão: a URL do servidor, o token curto (memória) e o refresh (SecretStore).
 */
class SessionManager(
    private val kv: KeyValueStore,
    private val secrets: SecretStore
) {
    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    var accessToken: String? = null
        private set

    val serverUrl: String get() = kv.get(KEY_SERVER).orEmpty()
    val apiBase: String get() = apiBaseFor(serverUrl)
    val refreshToken: String? get() = secrets.get(SECRET_REFRESH)
    val user: User? get() = (state.value as? AuthState.LoggedIn)?.user

    /** id deste aparelho. */
    val deviceId: Long? get() = kv.get(KEY_DEVICE)?.toLongOrNull()

    /**
     * Chave deste aparelho, gravada junto com o servidor. Só vale para o servidor
     * atual: trocou o servidor salvo, a chave de outro não se aplica.
     */
    val deviceKey: String?
        get() = secrets.get(SECRET_DEVICE_KEY)?.let {
            // Splitting with limit 2 cuts only at the first newline, so any later newlines stay
            // inside the key.
            val parts = it.split('\n', limit = 2)
            // A key saved under a different server URL yields null.
            if (parts.size == 2 && parts[0] == serverUrl) parts[1] else null
        }

    fun setServerUrl(url: String) {
        kv.put(KEY_SERVER, normalizeServerUrl(url))
    }

    fun saveAuth(auth: AuthResponse) {
        accessToken = auth.accessToken
        secrets.put(SECRET_REFRESH, auth.refreshToken)
        auth.deviceId?.let { kv.put(KEY_DEVICE, it.toString()) }
        // Grava "servidor\nchave"; só regrava se mudou.
        auth.deviceKey?.let {
            // The key is paired with the server URL current at save time, so the URL must be set
            // before saving auth.
            val stored = "${serverUrl}\n$it"
            if (stored != secrets.get(SECRET_DEVICE_KEY)) secrets.put(SECRET_DEVICE_KEY, stored)
        }
        auth.user?.let { updateUser(it) }
    }

    fun updateUser(user: User) {
        // A reply still on its way when the user signed out does not sign them back in. The token is
        // read inside the state's update, so a sign-out that lands meanwhile makes it run again.
        val saved = apiJson.encodeToString(User.serializer(), user)
        _state.update { if (refreshToken == null) it else AuthState.LoggedIn(user).also { kv.put(KEY_USER, saved) } }
    }

    /** Sessão caiu de vez: apaga os tokens, limpa o usuário e sinaliza "expirada" para a UI. */
    fun expire() {
        clearTokens()
        // A call still running after a sign-out finds no token: the user left on purpose, so no
        // "expired" notice replaces the plain sign-out. Check and write are one step on the state.
        _state.update { if (it is AuthState.LoggedIn) AuthState.LoggedOut(expired = true) else it }
    }

    /** Servidor trocado: apaga os tokens e sinaliza para a UI. */
    fun serverMoved() {
        clearTokens()
        _state.value = AuthState.LoggedOut(true, true)
    }

    fun logout() {
        clearTokens()
        _state.value = AuthState.LoggedOut(expired = false)
    }

    /**
     * The device id and device key survive this; only the access token, refresh token and saved
     * user are dropped.
     */
    private fun clearTokens() {
        accessToken = null
        secrets.remove(SECRET_REFRESH)
        kv.remove(KEY_USER)
    }

    /**
     * Logged in only when a saved user and a refresh token both exist and the user decodes.
     */
    private fun initialState(): AuthState {
        val raw = kv.get(KEY_USER) ?: return AuthState.LoggedOut()
        if (secrets.get(SECRET_REFRESH) == null) return AuthState.LoggedOut()
        val user = runCatching { apiJson.decodeFromString(User.serializer(), raw) }.getOrNull()
        return if (user != null) AuthState.LoggedIn(user) else AuthState.LoggedOut()
    }

    companion object {
        const val KEY_SERVER = "server_url"
        const val KEY_USER = "user"
        const val KEY_DEVICE = "device_id"
        const val SECRET_REFRESH = "refresh_token"
        const val SECRET_DEVICE_KEY = "device_key"

        fun normalizeServerUrl(url: String): String {
            var u = url.trim().trimEnd('/')
            if (u.isEmpty()) return ""
            if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://$u"
            if (u.endsWith("/v1")) u = u.removeSuffix("/v1")
            return u
        }

        /**
         * An empty server URL gives just "/v1".
         */
        fun apiBaseFor(serverUrl: String): String = normalizeServerUrl(serverUrl) + "/v1"
    }
}
