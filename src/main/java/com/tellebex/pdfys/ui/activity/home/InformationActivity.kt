/*
 * Shows the stored phone and logs out by clearing the token, the phone and the member type, then
 * closing. The me tab's onResume then shows the signed-out state.
 */
package com.tellebex.pdfys.ui.activity.home

import android.widget.Button
import android.widget.TextView
import com.tellebex.pdfys.R
import com.tellebex.pdfys.base.BaseActivity
import com.tellebex.pdfys.utils.SaveUtil
import com.tellebex.pdfys.utils.click

/** The signed-in account, and logging out. */
class InformationActivity : BaseActivity() {
    override fun layoutId() = R.layout.activity_information

    override fun initView() {
        setTop("账号信息")
        findViewById<TextView>(R.id.info_account).text = SaveUtil.phone
        // Clears the session fields together, so no screen sees a token without a phone or a stale
        // VIP type.
        findViewById<Button>(R.id.logout).click {
            SaveUtil.token = null
            SaveUtil.phone = null
            // Reset to 0, which every screen shown reads as a normal user.
            SaveUtil.memberType = 0
            finish()
        }
    }

    override fun initData() {
    }

    override fun start() {
    }
}
