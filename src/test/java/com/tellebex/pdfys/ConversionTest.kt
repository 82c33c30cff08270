/*
 * Each test stores an input file, runs it through convert with one conversion screen and its
 * function label, and checks the downloaded result with PDFBox, ImageIO, ZipFile or a byte
 * comparison. convert holds the order every run needs: sign in, open the screen, apply choices,
 * tap, run the upload service, then follow the screen to its result. Option choices go in the
 * choose lambda because they must be set before the tap.
 */
package com.tellebex.pdfys

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.Button
import android.widget.RadioButton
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
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipFile
import javax.imageio.ImageIO

/** The twelve conversion screens: check, upload, poll, download, then the result screen. */
class ConversionTest : ServerTest() {
    /** Taps the screen's button, runs the upload service as Android would, and gives the downloaded file. */
    private fun convert(screen: Class<out Activity>, label: String, input: File, choose: (Activity) -> Unit = {}): File {
        signIn()
        val activity = open(screen, label, input)
        choose(activity)
        activity.findViewById<Button>(R.id.download).performClick()
        // The tap only starts UploadService, so the test waits until a started service is queued.
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        // Robolectric does not run started services by itself, so the test takes the queued intent
        // and runs the service's handleIntent itself.
        Robolectric.buildIntentService(UploadService::class.java, shadowOf(app).nextStartedService).handleIntent()
        // Waits for the screen to finish before looking for the activity it started.
        idleUntil { activity.isFinishing }
        val result = nextStarted()!!
        assertEquals(FileZipActivity::class.java.name, result.component!!.className)
        // Every result must be saved under tellebex/down in storage.
        return fileOf(result).also { assertTrue(it.path.contains("/tellebex/down/")) }
    }

    private fun pdfFile() = storageFile("Download/report.pdf", pdf())

    @Test
    fun cadVersion() {
        val drawing = storageFile("Download/plan.dwg", "AC1027 drawing".toByteArray())
        // For this function, the test expects the file back byte for byte.
        assertArrayEquals(drawing.readBytes(), convert(CadActivity::class.java, "CAD版本转换", drawing).readBytes())
    }

    @Test
    fun cadToImage() {
        val result = convert(Cad2ImgActivity::class.java, "CAD转图片", storageFile("Download/plan.dwg", "AC1027".toByteArray()))
        assertEquals("jpg", result.extension)
    }

    @Test
    fun fileUploadPdfToText() {
        // Text from the second page must appear, which shows that all pages were converted.
        assertTrue(convert(FileUploadActivity::class.java, "PDF转TXT", pdfFile()).readText().contains("Page 2"))
    }

    @Test
    fun imageCompress() {
        val result = convert(IMGCompressActivity::class.java, "图片压缩", storageFile("DCIM/photo.png", png()))
        assertEquals(40, ImageIO.read(result).width)
    }

    @Test
    fun imageToPdf() {
        val result = convert(Img2PdfActivity::class.java, "图片转PDF", storageFile("DCIM/photo.png", png()))
        // One image must give a one-page PDF.
        assertEquals(1, Loader.loadPDF(result).use { it.numberOfPages })
    }

    @Test
    fun imageFormatChoice() {
        val result = convert(ImgShowActivity::class.java, "图片格式转换", storageFile("DCIM/photo.png", png())) {
            it.findViewById<RadioButton>(R.id.format4).isChecked = true
        }
        assertEquals("ico", result.extension)
        // Both the extension and the leading bytes are checked, so a merely renamed file would
        // fail.
        assertArrayEquals(byteArrayOf(0, 0, 1, 0), result.readBytes().copyOf(4))
    }

    @Test
    fun pdfToCad() {
        assertEquals("dwg", convert(PDF2CADActivity::class.java, "PDF转CAD", pdfFile()).extension)
    }

    @Test
    fun pdfSplit() {
        // A split with no choice made is expected to give two entries.
        assertEquals(2, ZipFile(convert(PDFActivity::class.java, "PDF拆分", pdfFile())).use { it.size() })
    }

    @Test
    fun pdfSplitByTypedPages() {
        val result = convert(PDFActivity::class.java, "PDF拆分", pdfFile()) {
            // Choosing tab2 must reveal the page field, and the range 1-2 is expected to give one
            // part.
            it.findViewById<RadioButton>(R.id.tab2).isChecked = true
            assertEquals(View.VISIBLE, it.findViewById<EditText>(R.id.etContent).visibility)
            it.findViewById<EditText>(R.id.etContent).setText("1-2")
        }
        assertEquals(1, ZipFile(result).use { it.size() })
    }

    @Test
    fun pdfCompress() {
        val result = convert(PDFCompressActivity::class.java, "PDF压缩", pdfFile())
        assertTrue(PDFTextStripper().getText(Loader.loadPDF(result)).contains("Page 1"))
    }

    @Test
    fun pdfToImages() {
        ZipFile(convert(PDFImgActivity::class.java, "PDF转图片", pdfFile())).use { zip ->
            assertEquals(2, zip.size())
            // Only the first entry is decoded; a null from ImageIO would mean it is not an image.
            assertNotNull(ImageIO.read(zip.getInputStream(zip.entries().nextElement())))
        }
    }

    @Test
    fun pdfRotate() {
        val result = convert(PDFRotateActivity::class.java, "PDF旋转", pdfFile()) {
            // tab3 is expected to rotate by 180 degrees, which is read back from the first page.
            it.findViewById<RadioButton>(R.id.tab3).isChecked = true
        }
        assertEquals(180, Loader.loadPDF(result).use { it.getPage(0).rotation })
    }

    @Test
    fun videoCompress() {
        val video = storageFile("Movies/clip.mp4", "ftypmp42 video".toByteArray())
        assertArrayEquals(video.readBytes(), convert(VideoCompressActivity::class.java, "视频压缩", video).readBytes())
    }
}
