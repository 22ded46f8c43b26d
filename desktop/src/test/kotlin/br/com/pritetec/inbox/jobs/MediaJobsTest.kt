/*
 * Drives the attachment viewer and the link handler of MainViewModel against the stub server,
 * inside the rig's job block. The first test builds a PNG, a one-page PDF and a WAV in memory and
 * delivers them as four attachments of one message. It then opens the thread and views, steps and
 * closes them through main.attachments, reading back what the platform's media viewer finds at
 * each shown path. The second test wraps the platform so that openUrl only records. It expects the
 * video link to reach the browser only when no candidate player executable exists here.
 */
package br.com.pritetec.inbox.jobs

import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.html.ConversationAction
import br.com.pritetec.inbox.html.MediaKind
import br.com.pritetec.inbox.ui.PlatformActions
import br.com.pritetec.inbox.ui.main.MainViewModel
import br.com.pritetec.inbox.ui.media.AppWindowPlayer
import br.com.pritetec.inbox.ui.media.Viewing
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage

/** Jobs 92–93: attachments and video links seen inside the app. */
class MediaJobsTest {
    @Test
    fun imagePdfAndAudioAttachmentsOpenInTheInAppViewer() = job {
        val main = signIn()
        until { app.accounts.value.isNotEmpty() }
        // A 40×30 RGB image; the width 40 is what the viewer must report further down.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val pdf = PDDocument().use { d -> d.addPage(PDPage()); ByteArrayOutputStream().also { d.save(it) }.toByteArray() }
        val wav = ByteArrayOutputStream().also {
            // 16,000 zero bytes at 8 kHz, 16-bit mono are 8000 frames of 2 bytes, one second of
            // silence, matching the frame length passed as 8000.
            AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(16_000)), AudioFormat(8000f, 16, 1, true, false), 8000), AudioFileFormat.Type.WAVE, it)
        }.toByteArray()
        // Two images in a row give step(1) a next file to move to; indices 2 and 3 below rely on
        // this order.
        val files = listOf(Triple("a.png", "image/png", png), Triple("b.png", "image/png", png), Triple("c.pdf", "application/pdf", pdf), Triple("d.wav", "audio/wav", wav))
        val mine = stub.settings.email
        val msg = stub.state.tx {
            deliver(accounts.values.first { it.s.email == mine }, Address("Fotógrafo", "foto@fora.com.br"), listOf(Address(null, mine)), emptyList(),
                "Arquivos", "Seguem.", null, files, "<arquivos@fora.com.br>", null, emptyList())
        }
        main.openThread(msg.threadId)
        until { main.reader.value.detail != null }
        // single() fails unless the thread holds exactly one message; its attachments keep the
        // order of files.
        val atts = main.reader.value.detail!!.messages.single().attachments
        val viewer = platform.mediaViewer!!

        // The whole list goes with the picked attachment so that stepping knows its neighbours.
        main.attachments.view(atts[0], atts)
        val image = shown(main, "a.png")
        assertEquals(MediaKind.Image, image.kind)
        assertEquals(40, viewer.image(image.path)!!.width)
        // One step forward from a.png, index 0, lands on b.png, index 1.
        main.attachments.step(1)
        shown(main, "b.png")

        main.attachments.view(atts[2], atts)
        val doc = shown(main, "c.pdf")
        assertEquals(1, viewer.pdfPageCount(doc.path))
        // Renders the only page, index 0; a positive width means the viewer produced an image from
        // the saved file.
        assertTrue(viewer.pdfPage(doc.path, 0, 300)!!.width > 0)
        main.attachments.closeViewer()

        main.attachments.view(atts[3], atts)
        val sound = shown(main, "d.wav")
        assertEquals(MediaKind.Audio, sound.kind)
        // The file at the shown path holds exactly the delivered bytes.
        assertContentEquals(wav, File(sound.path).readBytes())
    }

    @Test
    fun aYouTubeLinkPlaysInAnAppWindowOrElseOpensInTheBrowser() = job {
        signIn()
        val opened = mutableListOf<String>()
        // Every PlatformActions member goes to the rig's platform except openUrl, which only
        // records the URL.
        val browser = object : PlatformActions by platform {
            override fun openUrl(url: String) { opened += url }
        }
        // A new view model is built on the wrapper, because the one signIn made uses the unwrapped
        // platform.
        val main = MainViewModel(app, browser, scope)
        val link = "https://www.youtube.com/watch?v=dQw4w9WgXcQ"
        // The link is turned into a view-link action and parsed back; true means the handler took
        // the action.
        assertTrue(main.attachments.handle(ConversationAction.parse(ConversationAction.viewLink(link))!!, emptyList()))
        // The expected result depends on whether any candidate player path for this OS is
        // executable here.
        val chromium = AppWindowPlayer.candidates(System.getProperty("os.name")).any { File(it).canExecute() }
        // With a player nothing reaches openUrl; without one the link is opened in the browser
        // exactly once.
        assertEquals(if (chromium) emptyList() else listOf(link), opened)
    }
}

/** O arquivo que o visualizador mostra, quando é [name]. */
private suspend fun shown(main: MainViewModel, name: String): Viewing.File {
    // Any other viewing state, or a different file, counts as not yet shown.
    until { (main.attachments.viewing.value as? Viewing.File)?.attachment?.filename == name }
    return main.attachments.viewing.value as Viewing.File
}
