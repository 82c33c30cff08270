/*
 * Plays the video named by the "url" extra in a JzvdStd player. Back presses go to the player
 * first, and all players are released when the activity pauses.
 */
package com.tellebex.pdfys.ui.activity

import android.view.View
import android.widget.ImageButton
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.tellebex.pdfys.R
import com.tellebex.pdfys.base.BaseActivity
import com.tellebex.pdfys.utils.click

class PlayVideoActivity : BaseActivity() {
    override fun layoutId(): Int {
        return R.layout.activity_play_video
    }

    var url = ""
    override fun initData() {
        // If the extra is missing, an empty url is passed to setUp, and the title is always empty.
        url = intent.getStringExtra("url") ?: ""
        findViewById<JzvdStd>(R.id.jz_video).setUp(url, "")
    }

    override fun start() {
    }

    override fun initView() {
        findViewById<ImageButton>(R.id.toolbar_left_image_back).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.toolbar_left_image_back).click {
            finish()
        }
    }

    override fun onBackPressed() {
        // If backPress returns true, the player has handled the press and the activity stays open.
        if (Jzvd.backPress()) {
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Releases every Jzvd player each time the activity pauses, not only when it finishes.
        Jzvd.releaseAllVideos()
    }
}
