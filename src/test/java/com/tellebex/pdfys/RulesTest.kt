/*
 * Checks the upload, polling and download rules of the conversion screens by swapping the
 * ServerTest server for an OkHttp MockWebServer whose answers each test scripts. A test opens a
 * screen with a stored PDF, taps its download button, and runs the UploadService that the tap
 * starts synchronously. It then watches the recorded polling requests, the next started activity
 * and the latest toast. The polls list is shared between the mock's dispatcher threads and the
 * test thread, and its size picks which polling state is answered.
 */
package com.tellebex.pdfys

import android.app.Activity
import android.os.Environment
import android.widget.Button
import com.tellebex.pdfys.services.UploadService
import com.tellebex.pdfys.ui.activity.file.Cad2ImgActivity
import com.tellebex.pdfys.ui.activity.file.CadActivity
import com.tellebex.pdfys.ui.activity.file.FileUploadActivity
import com.tellebex.pdfys.ui.activity.file.FileZipActivity
import com.tellebex.pdfys.ui.activity.file.IMGCompressActivity
import com.tellebex.pdfys.ui.activity.file.Img2PdfActivity
import com.tellebex.pdfys.ui.activity.file.ImgShowActivity
import com.tellebex.pdfys.ui.activity.file.PDF2CADActivity
import com.tellebex.pdfys.ui.activity.file.PDFActivity
import com.tellebex.pdfys.ui.activity.file.PDFCompressActivity
import com.tellebex.pdfys.ui.activity.file.PDFImgActivity
import com.tellebex.pdfys.ui.activity.file.PDFRotateActivity
import com.tellebex.pdfys.ui.activity.file.VideoCompressActivity
import com.tellebex.pdfys.utils.FileUtil
import com.tellebex.pdfys.utils.SaveUtil
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

/** The rules under the conversion flow: upload answers, polling states, download names, size text. */
class RulesTest : ServerTest() {
    /**
     * A copy-on-write list, because the dispatcher appends on MockWebServer threads while the test
     * reads size and contents on its own thread. Each entry is the token header of one polling
     * request.
     */
    private val polls = CopyOnWriteArrayList<String>()

    /** Replaces the stand-in with a server that answers the given polling states and download name. */
    private fun <T> answering(states: List<Int>, ossName: String = "out.pdf", uploadCode: Int = 0, run: (MockWebServer) -> T): T {
        server.stop()
        val mock = MockWebServer()
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                if (path == "/sdk/pollings") polls += request.getHeader("token")!!
                // Polling answers go by count. polls already holds the current request, so the
                // first poll reads index 0, and any poll past the end of the list repeats the last
                // state: listOf(1, 4, 3) answers 1, 4, 3, 3 and so on. The download answer points
                // oss_url at this mock's /oss/x, which returns a short PDF body, and names the
                // file ossName.
                val body = when (path) {
                    "/sdk/upload" -> """{"code":$uploadCode,"msg":"","data":{"file_key":"k"}}"""
                    "/sdk/pollings" -> """{"code":0,"data":[{"file_key":"k","state":${states[minOf(polls.size, states.size) - 1]}}]}"""
                    "/api/function" -> """{"code":0,"status":1}"""
                    "/api/download" -> """{"code":0,"data":{"oss_url":"${mock.url("/oss/x")}","oss_name":"$ossName"}}"""
                    "/oss/x" -> "%PDF-1.4 result"
                    else -> """{"code":0}"""
                }
                return MockResponse().setBody(body)
            }
        }
        mock.start(InetAddress.getByName("127.0.0.1"), 8866)
        try {
            return run(mock)
        } finally {
            // Shuts the mock down and brings the usual server back, so stopServer finds one to
            // stop even when run throws.
            mock.shutdown()
            server.start()
        }
    }

    /**
     * Sets both tokens, opens the screen under the compression label with the file, and taps once.
     * The default file is a one-page PDF under Download.
     */
    private fun upload(screen: Class<out Activity>, file: File = storageFile("Download/report.pdf", pdf(1))): Activity {
        SaveUtil.token = "user-token"
        SaveUtil.setSdkToken("sdk-token")
        return open(screen, "PDF压缩", file).also { tap(it) }
    }

    /** Taps the screen's button and runs the upload service that the tap starts. */
    private fun tap(activity: Activity) {
        activity.findViewById<Button>(R.id.download).performClick()
        // The tap starts the service through the app, so the test waits until Robolectric has
        // queued that start.
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        // Takes the queued intent off the list and runs the service's handleIntent on the test
        // thread, so the upload call has finished when this returns.
        Robolectric.buildIntentService(UploadService::class.java, shadowOf(app).nextStartedService).handleIntent()
    }

    @Test
    fun retryAfterAFailedConversionUploadsAgainAndConvertsOnce() = answering(listOf(2, 3)) {
        listOf(CadActivity::class.java, Cad2ImgActivity::class.java, FileUploadActivity::class.java,
            IMGCompressActivity::class.java, Img2PdfActivity::class.java, ImgShowActivity::class.java,
            PDF2CADActivity::class.java, PDFActivity::class.java, PDFCompressActivity::class.java,
            PDFImgActivity::class.java, PDFRotateActivity::class.java, VideoCompressActivity::class.java
        ).forEach { screen ->
            polls.clear()
            val activity = upload(screen)
            // The first poll is answered with state 2, a failure, and the screen stays open. After
            // a short wait the second tap uploads again, and its poll gets state 3.
            idleUntil { polls.size == 1 }
            idleFor(200)
            tap(activity)
            idleUntil { activity.isFinishing }
            idleFor(300)
            // Exactly two polls and exactly one FileZipActivity start per screen: the failed
            // attempt must leave behind neither an extra poll nor a second result screen.
            assertEquals(screen.name, 2, polls.size)
            assertEquals(FileZipActivity::class.java.name, nextStarted()!!.component!!.className)
            assertNull(screen.name, nextStarted())
        }
    }

    @Test
    fun workingStatesPollAgainUntilDone() = answering(listOf(1, 4, 3)) {
        val activity = upload(FileUploadActivity::class.java)
        idleUntil { activity.isFinishing }
        // States 1 and 4 both lead to another poll and 3 ends it, so three polls arrive. Each
        // carries the conversion token set by setSdkToken.
        assertEquals(listOf("sdk-token", "sdk-token", "sdk-token"), polls)
        assertEquals(FileZipActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun anyOtherStateFails() = answering(listOf(1, 2)) {
        val activity = upload(FileUploadActivity::class.java)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // State 2 after a working 1 ends polling with this toast and leaves the screen open.
        assertEquals("转换失败", ShadowToast.getTextOfLatestToast())
        assertEquals(2, polls.size)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun nonZeroUploadCodeStopsBeforePolling() = answering(listOf(3), uploadCode = 1) {
        upload(FileUploadActivity::class.java)
        idleFor(500)
        // A non-zero upload code stops the flow: no poll is made and no screen is started.
        assertTrue(polls.isEmpty())
        assertNull(nextStarted())
    }

    @Test
    fun failedUploadSaysSo() {
        // Uses the ServerTest server rather than the mock. The missing file makes the upload
        // itself fail, which must show the expected toast.
        signIn()
        upload(FileUploadActivity::class.java, File(Environment.getExternalStorageDirectory(), "missing.pdf"))
        idleUntil { ShadowToast.getTextOfLatestToast() == "上传失败" }
    }

    @Test
    fun downloadedNamesStayInTheDownloadFolder() = answering(listOf(3), ossName = "../../escape.pdf") {
        // oss_name climbs out with parent steps; the saved file must keep only its last part
        // inside tellebex/down.
        val down = File(Environment.getExternalStorageDirectory(), "tellebex/down")
        val escape = File(Environment.getExternalStorageDirectory(), "escape.pdf")
        listOf(Img2PdfActivity::class.java, PDF2CADActivity::class.java).forEach { screen ->
            val activity = upload(screen)
            idleUntil { activity.isFinishing }
            // These two screens save under tellebex/down with the name cut down to escape.pdf and
            // open it.
            assertEquals(File(down, "escape.pdf").path, fileOf(nextStarted()!!).path)
        }
        // These two screens start nothing, and the download failure toast checked below is the
        // last toast shown.
        listOf(Cad2ImgActivity::class.java, PDFCompressActivity::class.java).forEach { screen ->
            upload(screen)
            idleFor(500)
            assertNull(nextStarted())
        }
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
        // Nothing was written at the storage root, where the parent steps would lead.
        assertFalse(escape.exists())
    }

    @Test
    fun sizeTextUsesTheLargestFittingUnit() {
        // Below 1024 bytes the size stays in B with no decimals. 1536 is 1.5 × 1024, shown as
        // 1.50KB with two decimals. Larger values move to MB and then GB at each further power of
        // 1024.
        assertEquals("512B", FileUtil.FormetFileSize(512))
        assertEquals("1.50KB", FileUtil.FormetFileSize(1536))
        assertEquals("5.00MB", FileUtil.FormetFileSize(5L * 1024 * 1024))
        assertEquals("3.00GB", FileUtil.FormetFileSize(3L * 1024 * 1024 * 1024))
    }
}
