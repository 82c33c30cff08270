/*
 * Base for the Robolectric tests: it starts StubServer before each test and stops it afterwards,
 * after destroying every activity it launched. Tests wait with idleUntil or idleFor. These sleep
 * so that the server and network threads can run, and idle the main looper so their posted
 * callbacks land. Files are written to Robolectric's external storage with bytes from pdf() or
 * png(). They are handed to screens as Gson JSON of FileInfo in the file extra, which fileOf reads
 * back.
 */
package com.tellebex.pdfys

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Environment
import android.os.Looper
import com.google.gson.Gson
import com.tellebex.pdfys.Bean.FileInfo
import com.tellebex.pdfys.stubs.StubServer
import com.tellebex.pdfys.ui.activity.home.HomeActivity
import com.tellebex.pdfys.utils.FileUtil
import com.tellebex.pdfys.utils.SaveUtil
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** Runs each test against the server stand-in, on the address of the server-address setting. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    lateinit var server: StubServer
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Every controller made by launch, kept so that stopServer can destroy the activities still
     * alive.
     */
    private val controllers = arrayListOf<ActivityController<*>>()

    @Before
    fun startServer() {
        server = StubServer().start()
    }

    @After
    fun stopServer() {
        // runCatching keeps one failing teardown from skipping the others and the server stop.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
    }

    /** Lets the main thread run until done() holds, while the server and OkHttp work. */
    fun idleUntil(done: () -> Boolean) {
        // A 20-second real-time limit. done is checked before each round, so a condition that is
        // already true returns without idling.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // Throws IllegalStateException with the message timed out.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        idleUntil { System.currentTimeMillis() > end }
    }

    /** Starts a screen, after destroying the finished ones as Android would. */
    fun <T : Activity> launch(screen: Class<T>, intent: Intent = Intent(app, screen)): T {
        // filter makes a copy, so removing from controllers inside this loop is allowed.
        controllers.filter { it.get().isFinishing }.forEach { it.pause().stop().destroy(); controllers -= it }
        // setClass replaces any component on the given intent, so callers can pass a bare Intent
        // that carries only extras.
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).also { controllers += it }.setup().get()
    }

    /** Opens HomeActivity, whose start signs in to the conversion server. */
    fun home(): HomeActivity = launch(HomeActivity::class.java).also { idleUntil { SaveUtil.sdkToken != null } }

    /** A signed-in user (paid unless said) with a conversion token. */
    fun signIn(paid: Boolean = true) {
        SaveUtil.token = "user-token"
        // markPaid is keyed by the same token string set just above.
        if (paid) server.markPaid("user-token")
        home()
    }

    /** Opens a conversion screen for the function label with the file, as the file lists do. */
    fun <T : Activity> open(screen: Class<T>, label: String, file: File): T {
        // The label goes into SaveUtil.sdkType before launch, so it is already set when the screen
        // starts.
        SaveUtil.sdkType = label
        return launch(screen, Intent().putExtra("file", Gson().toJson(FileUtil.getFileInfoFromFile(file))).putExtra("isPhoto", false))
    }

    /**
     * Pops the next started activity off Robolectric's queue, or gives null when none is left.
     */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Creates the parent folders and overwrites any earlier file of that name.
     */
    fun storageFile(name: String, bytes: ByteArray) =
        File(Environment.getExternalStorageDirectory(), name).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    fun png(): ByteArray = ByteArrayOutputStream().also {
        // A 40 by 30 RGB image, all black, since nothing is drawn on it.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /**
     * Each page carries the text Page n at (50, 700) in 12-point Helvetica; pages = 0 gives a
     * document with no pages.
     */
    fun pdf(pages: Int = 2): ByteArray = PDDocument().use { doc ->
        repeat(pages) { i ->
            val page = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, page).use {
                it.beginText()
                it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                it.newLineAtOffset(50f, 700f)
                it.showText("Page ${i + 1}")
                it.endText()
            }
        }
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    /**
     * Reads back the file extra in the form open() writes and returns its filePath as a File.
     */
    fun fileOf(intent: Intent) = File(Gson().fromJson(intent.getStringExtra("file"), FileInfo::class.java).filePath)
}
