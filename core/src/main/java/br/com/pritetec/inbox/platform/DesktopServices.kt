package br.com.pritetec.inbox.platform

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock

/** Engine HTTP do desktop: CIO. */
fun desktopHttpEngine(): HttpClientEngine = CIO.create()

/**
 * Adquire o lock de instância única no data dir. Retorna o lock, ou nulo se outra
 * instância já o segura ou se der erro. O SO libera o lock quando o processo termina.
 */
fun acquireSingleInstanceLock(dataDir: File): FileLock? = runCatching {
    // tryLock gives null while another process holds the lock. The channel stays open because
    // closing it would release the lock.
    val raf = RandomAccessFile(File(dataDir, "app.lock"), "rw")
    runCatching { raf.channel.tryLock() }.getOrNull().also { if (it == null) raf.close() }
}.getOrNull()
