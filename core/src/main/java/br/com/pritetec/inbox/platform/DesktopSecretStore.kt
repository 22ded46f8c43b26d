package br.com.pritetec.inbox.platform

import com.github.javakeyring.Keyring
import java.io.File

// Cofre de segredos do desktop: usa o cofre do sistema operacional (via java-keyring)
// e cai para um arquivo quando ele não está disponível ou falha.

/** [SecretStore] que usa o cofre do sistema e cai para `secrets.properties` se indisponível. */
class DesktopSecretStore(dataDir: String) : SecretStore {

    // `WES_INBOX_KEYRING=off` desativa o cofre do sistema.
    private val keyring: Keyring? =
        if (System.getenv("WES_INBOX_KEYRING") == "off") null
        else runCatching { Keyring.create() }.getOrNull()
    private val fallback = FileSecretStore(File(dataDir, "secrets.properties"))

    /** true se o cofre do sistema operacional está em uso; false = fallback em arquivo. */
    var usingSystemVault: Boolean = keyring != null
        private set

    override fun get(key: String): String? {
        keyring?.let { k ->
            runCatching { return k.getPassword(SERVICE, key) }
        }
        return fallback.get(key)
    }

    override fun put(key: String, value: String) {
        val ok = keyring?.let {
            runCatching { it.setPassword(SERVICE, key, value) }.isSuccess
        } == true
        if (ok) {
            // Gravou no cofre: não deixa uma cópia velha no arquivo.
            fallback.remove(key)
        } else {
            // Once a vault write fails, the flag stays false for this instance, even if later
            // writes succeed.
            usingSystemVault = false
            fallback.put(key, value)
        }
    }

    override fun remove(key: String) {
        keyring?.let { runCatching { it.deletePassword(SERVICE, key) } }
        // The value may live in either store, so both are cleared.
        fallback.remove(key)
    }

    companion object {
        // Nome do serviço no cofre do sistema.
        const val SERVICE = "WeS Inbox"
    }
}
