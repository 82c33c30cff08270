/*
 * Tests what happens between tapping a function and converting. Home labels must route to file
 * lists and record the label, picked files must open the right screen, and unpaid users must be
 * sent to VipActivity. SaveUtil.sdkType is the shared state here, because the label set before a
 * screen opens decides where a picked file goes. home1 and the all extension reach views that the
 * tests do not hold directly.
 */
package com.tellebex.pdfys

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rain.crow.ui.PhotoPickActivity
import com.tellebex.pdfys.ui.activity.VipActivity
import com.tellebex.pdfys.ui.activity.file.Cad2ImgActivity
import com.tellebex.pdfys.ui.activity.file.CadActivity
import com.tellebex.pdfys.ui.activity.file.FileActivity
import com.tellebex.pdfys.ui.activity.file.FileMoreActivity
import com.tellebex.pdfys.ui.activity.file.FileUploadActivity
import com.tellebex.pdfys.ui.activity.file.FileZipActivity
import com.tellebex.pdfys.ui.activity.file.Img2PdfActivity
import com.tellebex.pdfys.ui.activity.file.PDF2CADActivity
import com.tellebex.pdfys.ui.activity.file.PDFActivity
import com.tellebex.pdfys.ui.activity.file.PDFCompressActivity
import com.tellebex.pdfys.ui.activity.file.PDFImgActivity
import com.tellebex.pdfys.ui.activity.file.PDFRotateActivity
import com.tellebex.pdfys.ui.activity.home.Home1Fragment
import com.tellebex.pdfys.utils.SaveUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Function routing, picking a file, and the paywall. */
class FunctionTest : ServerTest() {
    /**
     * Takes the first Home1Fragment among the home activity's fragments.
     */
    private fun home1() = home().supportFragmentManager.fragments.filterIsInstance<Home1Fragment>().first()

    /**
     * Lists the view and every view below it, depth-first, so the picker library's views can be
     * found by type.
     */
    private fun View.all(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

    @Test
    fun labelsOpenTheirScreensAndAreRecorded() {
        SaveUtil.token = "user-token"
        val home = home1()
        // Each tap must start the file list with the file kind and store the label's handle type.
        home.initClick("PDF压缩")
        val pdfList = nextStarted()!!
        assertEquals(FileActivity::class.java.name, pdfList.component!!.className)
        assertEquals("pdf", pdfList.getStringExtra("file"))
        assertEquals("pdfcompress", SaveUtil.sdkHandleType)
        home.initClick("CAD转图片")
        assertEquals("cad", nextStarted()!!.getStringExtra("file"))
        assertEquals("cad2img", SaveUtil.sdkHandleType)
        home.initClick("Word转PDF")
        assertEquals(FileMoreActivity::class.java.name, nextStarted()!!.component!!.className)
        // Statistics arrive asynchronously, so the test waits for all three before checking their
        // order and their img/ prefix.
        idleUntil { server.statistics.size == 3 }
        assertEquals(listOf("img/PDF压缩", "img/CAD转图片", "img/Word转PDF"), server.statistics)
    }

    @Test
    fun everyConvertingLabelHasAHandleType() {
        // The two labels removed are the ones without a conversion, and every other label must map
        // to a handle type.
        val labels = app.resources.getStringArray(R.array.function_labels).toList() - listOf("文档阅读", "文件解压")
        labels.forEach {
            SaveUtil.sdkType = it
            // The label is the assertion message, so a failure names the label that has no
            // mapping.
            assertNotNull(it, SaveUtil.sdkHandleType)
        }
        SaveUtil.sdkType = "图片格式转换"
        assertEquals("img2jpg", SaveUtil.sdkHandleType)
    }

    @Test
    fun pickedDocumentOpensTheFunctionsScreen() {
        storageFile("Download/report.pdf", pdf(1))
        // The txt file must be filtered out, leaving only the one PDF in the list.
        storageFile("Download/notes.txt", "text".toByteArray())
        mapOf(
            "PDF拆分" to PDFActivity::class.java, "PDF压缩" to PDFCompressActivity::class.java,
            "PDF旋转" to PDFRotateActivity::class.java, "PDF转图片" to PDFImgActivity::class.java,
            "PDF转CAD" to PDF2CADActivity::class.java, "CAD版本转换" to CadActivity::class.java,
            "CAD转图片" to Cad2ImgActivity::class.java, "文档阅读" to FileZipActivity::class.java,
            "PDF转TXT" to FileUploadActivity::class.java
        ).forEach { (label, screen) ->
            SaveUtil.sdkType = label
            // sdkType is stored before each launch, because the label decides which screen the
            // tapped file opens.
            val list = launch(FileActivity::class.java, android.content.Intent().putExtra("file", "pdf"))
                .findViewById<RecyclerView>(R.id.file_list)
            assertEquals(1, list.adapter!!.itemCount)
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            val intent = nextStarted()!!
            // The label is the message, so a failure names the route that broke.
            assertEquals(label, screen.name, intent.component!!.className)
            assertEquals("report.pdf", fileOf(intent).name)
        }
    }

    @Test
    fun pickedPictureOpensItsScreen() {
        val photo = storageFile("DCIM/photo.png", png())
        // Storage and camera permissions are granted so that the picker can list the photo.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        SaveUtil.token = "user-token"
        home1().initClick("图片转PDF")
        val picker = launch(PhotoPickActivity::class.java, nextStarted()!!)
        val grid = picker.window.decorView.all().filterIsInstance<GridView>().first()
        idleUntil { grid.adapter.count > 0 }
        grid.performItemClick(null, 0, 0)
        // The confirm button is found by its text, because the test holds no id for it.
        picker.window.decorView.all().filterIsInstance<TextView>().first { it.text.startsWith("完成") }.performClick()
        idleUntil { picker.isFinishing }
        val intent = nextStarted()!!
        assertEquals(Img2PdfActivity::class.java.name, intent.component!!.className)
        assertEquals(photo.path, fileOf(intent).path)
        // The isPhoto extra must be true for a picture picked this way.
        assertTrue(intent.getBooleanExtra("isPhoto", false))
    }

    @Test
    fun unpaidFunctionOpensVip() {
        // Without a paid mark, tapping convert must open VipActivity instead of starting the
        // conversion.
        signIn(paid = false)
        val screen = open(FileUploadActivity::class.java, "PDF转Word", storageFile("Download/report.pdf", pdf(1)))
        screen.findViewById<Button>(R.id.download).performClick()
        idleUntil { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(VipActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
