/*
 * Robolectric tests of the account side. Each one launches a screen, drives it by view ids and
 * clicks, and then checks toasts, the values left in SaveUtil, started intents or files. Values
 * stored in SaveUtil before a launch decide what a screen shows, so the tests set them first. The
 * base class's server field is steered directly, as with markPaid, and the tests wait wherever an
 * answer arrives asynchronously.
 */
package com.tellebex.pdfys

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jzvd.JzvdStd
import com.google.gson.Gson
import com.tellebex.pdfys.ui.activity.CustomerServiceActivity
import com.tellebex.pdfys.ui.activity.FeedbackActivity
import com.tellebex.pdfys.ui.activity.HelpShowActivity
import com.tellebex.pdfys.ui.activity.PlayVideoActivity
import com.tellebex.pdfys.ui.activity.VipActivity
import com.tellebex.pdfys.ui.activity.file.FileZipActivity
import com.tellebex.pdfys.ui.activity.home.InformationActivity
import com.tellebex.pdfys.ui.activity.login.LoginActivity
import com.tellebex.pdfys.utils.FileUtil
import com.tellebex.pdfys.utils.SaveUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Login, membership, the result screen and the me page's screens. */
class AccountTest : ServerTest() {
    /**
     * Text of the most recent toast, or null when none has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun loginNeedsBothFieldsAndStoresTheToken() {
        val login = launch(LoginActivity::class.java)
        // Tapping with both fields empty must only show the prompt.
        login.findViewById<Button>(R.id.login).performClick()
        assertEquals("请输入手机号和密码", toast())
        login.findViewById<EditText>(R.id.login_phone).setText("13800000000")
        login.findViewById<EditText>(R.id.login_password).setText("secret")
        login.findViewById<Button>(R.id.login).performClick()
        idleUntil { login.isFinishing }
        // The !! makes a missing token fail the test with an exception rather than an assertion
        // message.
        assertTrue(SaveUtil.token!!.isNotEmpty())
    }

    @Test
    fun vipPurchaseIsAnsweredUnpaid() {
        SaveUtil.token = "user-token"
        val vip = launch(VipActivity::class.java)
        assertEquals("普通用户", vip.findViewById<TextView>(R.id.vip_state).text)
        // The purchase must end in the unpaid toast and leave memberType at its default of 0.
        vip.findViewById<Button>(R.id.vip_pay).performClick()
        idleUntil { toast() != null }
        assertEquals("未支付", toast())
        assertEquals(0, SaveUtil.memberType)
    }

    @Test
    fun membershipAndChannelChecksStoreTheirAnswers() {
        SaveUtil.token = "user-token"
        // examine is set to false first because it reads true by default, so only a fresh answer
        // can turn it back to true.
        SaveUtil.examine = false
        server.markPaid("user-token")
        home()
        // Passes only once both checks started from the home screen have stored their answers.
        idleUntil { SaveUtil.memberType == 1 && SaveUtil.examine }
    }

    @Test
    fun resultScreenUnpacksAZipAndHandsFilesToTheViewer() {
        val zip = storageFile("tellebex/down/report_pages.zip", ByteArray(0))
        // Three entries, one with a parent-directory path. The screen must list two entries and
        // must keep that one from landing beside the zip.
        ZipOutputStream(zip.outputStream()).use { out ->
            listOf("1.pdf", "2.pdf", "../escape.pdf").forEach { out.putNextEntry(ZipEntry(it)); out.write(pdf(1)) }
        }
        // The file extra carries the FileInfo as JSON, built by FileUtil.
        val result = launch(FileZipActivity::class.java, Intent().putExtra("file", Gson().toJson(FileUtil.getFileInfoFromFile(zip))))
        assertEquals(2, result.findViewById<RecyclerView>(R.id.zip_list).adapter!!.itemCount)
        // The entries are expected in a folder named after the zip without its extension.
        assertTrue(File(zip.parentFile, "report_pages/2.pdf").isFile)
        assertFalse(File(zip.parentFile, "escape.pdf").exists())
        // Open must hand the zip itself to another app through ACTION_VIEW.
        result.findViewById<Button>(R.id.open).performClick()
        val view = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/zip", view.type)
    }

    @Test
    fun customerServiceShowsAndCopiesTheAddress() {
        val service = launch(CustomerServiceActivity::class.java)
        val address = service.findViewById<TextView>(R.id.tvContent1)
        // The address arrives asynchronously, so the test waits for the text before copying it.
        idleUntil { address.text.toString() == "support@127.0.0.1" }
        service.findViewById<ImageView>(R.id.ivCopy1).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("support@127.0.0.1", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun feedbackNeedsBothFields() {
        val feedback = launch(FeedbackActivity::class.java)
        assertEquals("意见反馈", feedback.findViewById<TextView>(R.id.toolbar_title).text)
        // Three taps check the prompts in order: the content field first, then the phone, then the
        // thanks toast, after which the screen finishes.
        feedback.findViewById<Button>(R.id.download).performClick()
        assertEquals("请输入邮箱", toast())
        feedback.findViewById<EditText>(R.id.editText).setText("slow upload")
        feedback.findViewById<Button>(R.id.download).performClick()
        assertEquals("请输入手机号", toast())
        feedback.findViewById<EditText>(R.id.phone_edit).setText("13800000000")
        feedback.findViewById<Button>(R.id.download).performClick()
        assertEquals("谢谢你的反馈", toast())
        assertTrue(feedback.isFinishing)
    }

    @Test
    fun refundAppealWhenNotExamined() {
        // With examine false, the same screen becomes the refund appeal, with the service text
        // shown and one item in the picture list.
        SaveUtil.examine = false
        val appeal = launch(FeedbackActivity::class.java)
        assertEquals("申诉退款", appeal.findViewById<TextView>(R.id.toolbar_title).text)
        assertEquals(View.VISIBLE, appeal.findViewById<TextView>(R.id.serviceTV).visibility)
        assertEquals(1, appeal.findViewById<RecyclerView>(R.id.pictureList).adapter!!.itemCount)
    }

    @Test
    fun helpPageBackArrowCloses() {
        val help = launch(HelpShowActivity::class.java)
        help.findViewById<ImageButton>(R.id.toolbar_left_image_back).performClick()
        assertTrue(help.isFinishing)
    }

    @Test
    fun tutorialVideoPlaysTheGivenAddress() {
        val video = launch(PlayVideoActivity::class.java, Intent().putExtra("url", "http://127.0.0.1:8866/static/a.mp4"))
        // The url extra must reach the player's data source unchanged.
        assertEquals("http://127.0.0.1:8866/static/a.mp4", video.findViewById<JzvdStd>(R.id.jz_video).jzDataSource.currentUrl)
    }

    @Test
    fun accountScreenLogsOut() {
        SaveUtil.token = "user-token"
        SaveUtil.phone = "13800000000"
        val info = launch(InformationActivity::class.java)
        assertEquals("13800000000", info.findViewById<TextView>(R.id.info_account).text)
        info.findViewById<Button>(R.id.logout).performClick()
        // Logout must clear the token to null, not to empty text, and close the screen.
        assertNull(SaveUtil.token)
        assertTrue(info.isFinishing)
    }
}
