/*
 * Renders the real home screen once under Robolectric against StubServer and writes it to a PNG,
 * as a program entry rather than a check. NATIVE graphics mode makes drawing produce real pixels.
 * The qualifiers fix the display size, so each run gives an image of the same size.
 */
package com.tellebex.pdfys

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import com.tellebex.pdfys.stubs.StubServer
import com.tellebex.pdfys.ui.activity.home.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric hosts the app. Starts the server stand-in on the server-address setting,
 * launches HomeActivity, lets the first requests finish and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class Launcher {
    @Test
    fun start() {
        // StubServer is started on the port parsed from the server_address string resource.
        val address = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_address))
        val server = StubServer(address.port).start()
        try {
            val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            // Forty rounds of 100 ms give the background requests about four seconds. Each idle()
            // runs the main-thread callbacks that their responses posted.
            repeat(40) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
            }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and the target folder must already
            // exist for outputStream to open the file.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved the screen to target/screen.png")
        } finally {
            server.stop()
        }
    }
}
