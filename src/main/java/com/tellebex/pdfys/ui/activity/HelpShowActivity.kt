/*
 * Shows a static help screen. initView restyles the shared toolbar with a white background, a
 * black title and a dark back icon, and makes the back arrow finish the activity. initData and
 * start are empty.
 */
package com.tellebex.pdfys.ui.activity

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toolbar
import androidx.core.content.ContextCompat
import com.tellebex.pdfys.R
import com.tellebex.pdfys.base.BaseActivity
import com.tellebex.pdfys.utils.click

class HelpShowActivity : BaseActivity() {
    override fun layoutId(): Int {
        return R.layout.activity_help_show
    }

    override fun initData() {

    }

    override fun start() {
    }

    override fun initView() {
        // The safe calls skip styling when a toolbar view is missing, but the click binding below
        // has no safe call.
        findViewById<ImageButton>(R.id.toolbar_left_image_back)?.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                R.drawable.black_back2
            )
        )
        findViewById<Toolbar>(R.id.toolbar)?.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.white
            )
        )
        findViewById<TextView>(R.id.toolbar_title)?.text = "使用帮助"
        findViewById<TextView>(R.id.toolbar_title)?.setTextColor(
            ContextCompat.getColor(this, R.color.black)
        )
        findViewById<ImageButton>(R.id.toolbar_left_image_back)?.visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.toolbar_left_image_back).click {
            // Closes the activity directly instead of going through onBackPressed.
            finish()
        }

    }
}
