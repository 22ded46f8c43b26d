/*
 * Tests AppUpdates with an Ed25519 key pair generated for each test instance. Installers are
 * signed over AppUpdates.signedMessage with the private key, and verify checks them with the
 * public key through UpdateSignature. The refusal test covers the URL scheme, a missing hash, a
 * changed size, another platform and the app's own key. The download test serves swappable bytes
 * from a loopback server. The version test covers per-platform offers and a dismissal, using a
 * key-value store shared across AppUpdates instances.
 */
package br.com.pritetec.inbox.update

import br.com.pritetec.inbox.Loopback
import br.com.pritetec.inbox.Reply
import br.com.pritetec.inbox.api.MemoryKeyValueStore
import br.com.pritetec.inbox.json
import br.com.pritetec.inbox.signedIn
import java.io.File
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull

/** In-app updates: which version is offered, and what may be installed. */
class AppUpdatesTest {
    @TempDir
    lateinit var dir: Path
    private val server = Loopback()
    private val api = signedIn(server)
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
    private val verify = { message: String, signature: String -> UpdateSignature.verify(message, signature, publicKey) }
    private val payload = "instalador novo".encodeToByteArray()
    /**
     * Lowercase hex SHA-256 of payload, the hash every installer built here claims.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }

    @AfterTest
    fun close() {
        api.http.close()
        server.close()
    }

    private fun signed(installer: RemoteInstaller): RemoteInstaller {
        // When signedMessage yields null, the installer keeps its placeholder signature "x" and is
        // returned unsigned.
        val message = AppUpdates.signedMessage("linux", installer) ?: return installer
        val sig = Signature.getInstance("Ed25519").apply { initSign(keys.private); update(message.encodeToByteArray()) }.sign()
        return installer.copy(signature = Base64.getEncoder().encodeToString(sig))
    }

    private fun installer(url: String = "${server.url}/dl/app.deb", size: Long = payload.size.toLong()) =
        signed(RemoteInstaller(url, sha, size, "0.6.1", 131, signature = "x"))

    @Test
    fun onlyAnInstallerFromHttpsOrThisMachineSignedByThePublisherIsAccepted() {
        val good = installer("https://downloads.example/app.deb")
        assertNull(AppUpdates.refusal("linux", good, verify))
        // A plain http URL is accepted here because the default URL points at the local loopback
        // server.
        assertNull(AppUpdates.refusal("linux", installer(), verify))
        assertContains(AppUpdates.refusal("linux", installer("http://downloads.example/app.deb"), verify)!!, "não usa https")
        // With no hash there is no signed message, so the signature is still the placeholder.
        assertContains(AppUpdates.refusal("linux", good.copy(sha256 = null), verify)!!, "não veio com a assinatura")
        // The size is part of the signed message, so changing it after signing breaks the
        // signature.
        assertContains(AppUpdates.refusal("linux", good.copy(size = 999), verify)!!, "não confere")
        // The platform is part of the signed message too, so a linux signature fails for windows.
        assertContains(AppUpdates.refusal("windows", good, verify)!!, "não confere")
        // The app's own check uses the publisher's key, not this test key.
        assertContains(AppUpdates.refusal("linux", good, DesktopAppInstaller(dir.toFile())::verifySignature)!!, "não confere")
    }

    @Test
    fun downloadIsCheckedForSizeAndHashBeforeItCanBeInstalled() = runBlocking {
        var served = payload
        server.on("GET /dl/app.deb") { Reply(200, served.decodeToString()) }
        val machine = DesktopAppInstaller(dir.toFile())
        // The last argument is the clock for AppUpdates, fixed at 0.
        val updates = AppUpdates(api, MemoryKeyValueStore(), "linux") { 0L }
        suspend fun download(i: RemoteInstaller): String {
            val path = machine.downloadPath("0.6.1")
            // Bytes go through machine.write with a flag for the first piece, and machine.sha256
            // hashes the written file for the check.
            updates.download(i, path, { b, first -> machine.write(path, b, first) }, machine::sha256, verify)
            return path
        }
        assertEquals("instalador novo", File(download(installer())).readText())
        // A completed download leaves the progress at Downloading(1f).
        assertEquals(UpdateProgress.Downloading(1f), updates.progress.value)

        served = "instalador trocado".encodeToByteArray()
        // "instalador trocado" is 18 bytes against the expected 15, so the size check fails first.
        assertContains(assertFailsWith<IllegalStateException> { download(installer()) }.message!!, "Download incompleto")
        served = "instalador NOVO".encodeToByteArray()
        // "instalador NOVO" has the right 15 bytes but a different digest, so only the hash check
        // catches it.
        assertContains(assertFailsWith<IllegalStateException> { download(installer()) }.message!!, "SHA-256")

        val before = server.calls.size
        assertFailsWith<IllegalStateException> { download(installer("http://downloads.example/app.deb")) }
        // The http URL is refused before any request, so the server sees no new call.
        assertEquals(before, server.calls.size)
    }

    @Test
    fun offeredVersionFollowsThisPlatformsCodeAndADismissalHoldsUntilTheNextCheck() = runBlocking {
        server.on("GET /version.json") {
            json("""{"app":{"version":"0.6.0","code":130},"downloads":{
                "linux":{"url":"https://d.example/a.deb","version":"0.6.1","code":131},
                "windows":{"url":"https://d.example/a.msi"}}}""")
        }
        val kv = MemoryKeyValueStore()
        // The windows entry has no version or code, so nothing is offered on that platform.
        assertNull(AppUpdates(api, kv, "windows") { 0L }.check())
        val updates = AppUpdates(api, kv, "linux") { 0L }
        // The linux entry has code 131 against the app's 130, so it is offered.
        assertEquals(131, updates.check()?.code)
        assertEquals("0.6.1", updates.available.value?.version)

        updates.dismiss()
        server.on("GET /version.json") { Reply(503) }
        updates.checkNow() // fails: the last version seen comes back, still dismissed
        assertNull(updates.available.value)
        // A new instance on the same store, with the server still answering 503, offers code 131
        // again: the last version seen persists in kv while the dismissal does not.
        val restarted = AppUpdates(api, kv, "linux") { 0L }
        restarted.checkNow()
        assertEquals(131, restarted.available.value?.code)
        // VALID_VERSION must reject text with slashes and dots like this before a version is used
        // in a path.
        assertFalse(AppUpdates.VALID_VERSION.matches("../../x"))
    }
}
