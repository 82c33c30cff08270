/*
 * Drives HomeActivity under Robolectric against the server that ServerTest starts, checking its
 * tab pages, the content its first requests fill in, and where each entry leads. Each test opens
 * the screen through home() or launch(), acts by clicking views, and lets the main looper run
 * through tab() or idleFor(). It then reads the launched screen from Robolectric's queue of
 * started activities, so each check consumes the intent it reads. SaveUtil values such as token
 * are set partway through a test to move an entry from the signed-out route to the signed-in
 * route.
 */
package com.tellebex.pdfys

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextSwitcher
import android.widget.TextView
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.os.Looper
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertNotEquals
import android.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.tellebex.pdfys.ui.activity.CustomerServiceActivity
import com.tellebex.pdfys.ui.activity.FeedbackActivity
import com.tellebex.pdfys.ui.activity.HelpShowActivity
import com.tellebex.pdfys.ui.activity.PlayVideoActivity
import com.tellebex.pdfys.ui.activity.VipActivity
import com.tellebex.pdfys.ui.activity.file.FileMoreActivity
import com.tellebex.pdfys.ui.activity.file.FileZipActivity
import com.tellebex.pdfys.ui.activity.home.HomeActivity
import com.tellebex.pdfys.ui.activity.home.InformationActivity
import com.tellebex.pdfys.ui.activity.login.LoginActivity
import com.tellebex.pdfys.ui.adapter.ImageBannerAdapter
import com.tellebex.pdfys.utils.SaveUtil
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** The home screen, its four pages and the entries they hold. */
class HomeTest : ServerTest() {
    /**
     * Clicks the RadioGroup child at that index, then runs the main looper for 50 ms so the page
     * switch settles. The child index is not the page index: tabsShowTheirPages expects child 4 to
     * lead to page 3 and child 3 to page 2.
     */
    private fun HomeActivity.tab(child: Int) =
        (findViewById<RadioGroup>(R.id.tabs_rg).getChildAt(child)).performClick().let { idleFor(50) }

    private fun HomeActivity.page() = findViewById<ViewPager>(R.id.vp2_fragment)

    /**
     * Class name of the next started activity, taken off Robolectric's queue. It throws if no
     * activity was started since the last read.
     */
    private fun started() = nextStarted()!!.component!!.className

    @Test
    fun tabsShowTheirPages() {
        val home = home()
        home.tab(1)
        assertEquals(1, home.page().currentItem)
        assertEquals("全部功能", home.findViewById<TextView>(R.id.toolbar_title).text)
        assertEquals(View.VISIBLE, home.findViewById<Toolbar>(R.id.toolbar).visibility)
        // Child 4 shows page index 3, whose toolbar is expected to be GONE, unlike the toolbar on
        // page 1.
        home.tab(4)
        assertEquals(3, home.page().currentItem)
        assertEquals("我的", home.findViewById<TextView>(R.id.toolbar_title).text)
        assertEquals(View.GONE, home.findViewById<Toolbar>(R.id.toolbar).visibility)
        home.tab(3)
        assertEquals(2, home.page().currentItem)
        // setTab takes a page index, not a tab child: page 3 both shows that page and checks
        // tab_me.
        home.setTab(3)
        assertEquals(3, home.page().currentItem)
        assertEquals(R.id.tab_me, home.findViewById<RadioGroup>(R.id.tabs_rg).checkedRadioButtonId)
    }

    @Test
    fun startSignsInToTheConversionServer() {
        home()
        assertNotNull(SaveUtil.sdkToken)
    }

    @Test
    fun homeContentFillsBannerGridAndNotices() {
        val home = home()
        // The grid fills only after the home request returns on a background thread, so the test
        // waits for the first items before counting them.
        idleUntil { home.findViewById<RecyclerView>(R.id.rvList1).adapter!!.itemCount > 0 }
        assertEquals(8, home.findViewById<RecyclerView>(R.id.rvList1).adapter!!.itemCount)
        val banner = home.findViewById<Banner<Any, ImageBannerAdapter>>(R.id.banner)
        // The first banner image is an address on the running server, built from server.base.
        assertEquals(server.base + "static/banner.png", banner.adapter.getData(0))
        val notice = home.findViewById<TextSwitcher>(R.id.noticeTV)
        val first = (notice.currentView as TextView).text
        // Advances the paused main looper's clock by six seconds without waiting in real time.
        // This lets the notice switcher's timed change run, so it shows another line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertNotEquals(first, (notice.currentView as TextView).text)
    }

    @Test
    fun homeContentErrorShowsTheLocalBanner() {
        // With the server down the home request fails. launch() is used because home() would wait
        // for a conversion token that never arrives.
        server.stop()
        val home = launch(HomeActivity::class.java)
        val banner = home.findViewById<Banner<Any, ImageBannerAdapter>>(R.id.banner)
        idleUntil { banner.adapter != null }
        // On the error path the banner's first item is a drawable resource instead of a server
        // address.
        assertEquals(R.drawable.home_top1, banner.adapter.getData(0))
        // Restarts the server so that stopServer in ServerTest has a running server to stop.
        server.start()
    }

    @Test
    fun leavingBeforeTheHomeContentArrivesIsSafe() {
        server.stop()
        // Binds the port but never accepts, so a request to it waits in the backlog of 50 without
        // an answer while the activity goes through pause, stop and destroy. The activity is built
        // directly, not through launch(), so teardown does not destroy it a second time.
        ServerSocket(8866, 50, InetAddress.getByName("127.0.0.1")).use {
            Robolectric.buildActivity(HomeActivity::class.java).setup().pause().stop().destroy()
        }
        // Lets any callbacks still posted after destroy run. The test passes as long as none of
        // them throws.
        idleFor(1000)
        server.start()
    }

    @Test
    fun withoutTokenProtectedEntriesOpenLogin() {
        val home = home()
        home.findViewById<ImageView>(R.id.go_vip).performClick()
        assertEquals(LoginActivity::class.java.name, started())
        // Both protected entries are clicked on the same screen, so every click must push a fresh
        // start onto the queue.
        home.findViewById<View>(R.id.home_top3).performClick()
        assertEquals(LoginActivity::class.java.name, started())
        // The token is read at click time: the same go_vip click now reaches VipActivity without
        // relaunching the screen.
        SaveUtil.token = "user-token"
        home.findViewById<ImageView>(R.id.go_vip).performClick()
        assertEquals(VipActivity::class.java.name, started())
    }

    @Test
    fun allFunctionsPageRoutesThroughTheHomeRouting() {
        SaveUtil.token = "user-token"
        val home = home()
        home.tab(1)
        val grid = home.findViewById<RecyclerView>(R.id.rvAll)
        // The grid shows one entry per label in the function_labels array.
        assertEquals(app.resources.getStringArray(R.array.function_labels).size, grid.adapter!!.itemCount)
        // findViewHolderForAdapterPosition gives null for a row that is not laid out; the !!
        // expects row 0 to be on screen after tab(1).
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = nextStarted()!!
        assertEquals(FileMoreActivity::class.java.name, intent.component!!.className)
        // The expected label for row 0 lands in SaveUtil.sdkType, the same field open() in
        // ServerTest sets to choose a function.
        assertEquals("PDF转Word", SaveUtil.sdkType)
    }

    @Test
    fun fileLibraryListsDownloadsAndOpensThem() {
        // A one-page PDF under tellebex/down in external storage, which the file library page is
        // expected to list.
        storageFile("tellebex/down/result.pdf", pdf(1))
        val home = home()
        home.tab(3)
        val list = home.findViewById<RecyclerView>(R.id.file_list)
        // The list loads its files asynchronously, so the test waits until the first row is laid
        // out.
        idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = nextStarted()!!
        assertEquals(FileZipActivity::class.java.name, intent.component!!.className)
        // fileOf decodes the JSON file extra back to a path, so this checks that the row passes
        // the listed file on.
        assertEquals("result.pdf", fileOf(intent).name)
    }

    @Test
    fun mePageShowsStateAndOpensItsEntries() {
        val home = home()
        home.tab(4)
        // With no token set, the account line shows the signed-out text.
        assertEquals("未登录，点击登录", home.findViewById<TextView>(R.id.me_name).text)
        home.findViewById<View>(R.id.me_account).performClick()
        assertEquals(LoginActivity::class.java.name, started())
        home.findViewById<View>(R.id.me_feedback).performClick()
        assertEquals(FeedbackActivity::class.java.name, started())
        home.findViewById<View>(R.id.me_service).performClick()
        assertEquals(CustomerServiceActivity::class.java.name, started())
        home.findViewById<View>(R.id.me_help).performClick()
        assertEquals(HelpShowActivity::class.java.name, started())
        home.findViewById<View>(R.id.me_video).performClick()
        val video = nextStarted()!!
        assertEquals(PlayVideoActivity::class.java.name, video.component!!.className)
        // The tutorial address comes from the tutorial_url string resource and travels in the url
        // extra.
        assertEquals(app.getString(R.string.tutorial_url), video.getStringExtra("url"))
        SaveUtil.token = "user-token"
        SaveUtil.phone = "13800000000"
        SaveUtil.memberType = 1
        // The same account entry, now with token, phone and member type set, leads to
        // InformationActivity instead of LoginActivity.
        home.findViewById<View>(R.id.me_account).performClick()
        assertEquals(InformationActivity::class.java.name, started())
        home.findViewById<View>(R.id.me_vip_entry).performClick()
        assertEquals(VipActivity::class.java.name, started())
    }

    @Test
    fun newIntentWithDataIsLogged() {
        val info = app.packageManager.getActivityInfo(ComponentName(app, HomeActivity::class.java), 0)
        // With singleTask, a second start reaches the running instance through onNewIntent instead
        // of creating a new screen.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode)
        // newIntent on the controller delivers an intent carrying a data uri to the activity that
        // is already set up.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
            .newIntent(Intent().setData(Uri.parse("pdfys://open/file")))
        // ShadowLog records android.util.Log calls, so this expects some line under the
        // HomeActivity tag to mention open.
        assertTrue(ShadowLog.getLogsForTag("HomeActivity").any { it.msg.contains("open") })
    }
}
