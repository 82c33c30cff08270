/*
 * The me tab. Every entry is wired once in initView, through open(), which sends signed-out users
 * to LoginActivity for the account and VIP screens only. Feedback, service and help open without a
 * token. onResume refreshes the shown phone and membership from SaveUtil, so changes made on
 * login, logout or payment screens appear on return.
 */
package com.tellebex.pdfys.ui.activity.home

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.tellebex.pdfys.R
import com.tellebex.pdfys.base.BaseFragment
import com.tellebex.pdfys.ui.activity.CustomerServiceActivity
import com.tellebex.pdfys.ui.activity.FeedbackActivity
import com.tellebex.pdfys.ui.activity.HelpShowActivity
import com.tellebex.pdfys.ui.activity.PlayVideoActivity
import com.tellebex.pdfys.ui.activity.VipActivity
import com.tellebex.pdfys.ui.activity.login.LoginActivity
import com.tellebex.pdfys.utils.SaveUtil
import com.tellebex.pdfys.utils.click
import com.tellebex.pdfys.utils.isNotNull

/** The me page: login state and membership, and the entries to the account's screens. */
class Home4Fragment : BaseFragment() {
    override fun layoutId() = R.layout.fragment_home_4

    override fun initView() {
        val view = requireView()
        // The account screen needs a session, so a signed-out user gets the login screen instead.
        view.findViewById<View>(R.id.me_account).click { open(InformationActivity::class.java, true) }
        view.findViewById<View>(R.id.me_vip_entry).click { open(VipActivity::class.java, true) }
        view.findViewById<View>(R.id.me_feedback).click { open(FeedbackActivity::class.java, false) }
        view.findViewById<View>(R.id.me_service).click { open(CustomerServiceActivity::class.java, false) }
        view.findViewById<View>(R.id.me_help).click { open(HelpShowActivity::class.java, false) }
        // The tutorial video URL comes from a string resource and does not need a session.
        view.findViewById<View>(R.id.me_video).click {
            startActivity(Intent(activity, PlayVideoActivity::class.java).putExtra("url", getString(R.string.tutorial_url)))
        }
    }

    /**
     * Token presence is read at tap time, so a sign-in that just finished is already taken into
     * account.
     */
    private fun open(screen: Class<*>, needsLogin: Boolean) {
        val signedIn = SaveUtil.token.isNotNull
        // The intended screen is not remembered; after logging in, the user taps the entry again.
        startActivity(Intent(activity, if (needsLogin && !signedIn) LoginActivity::class.java else screen))
    }

    /**
     * Runs on every return to the tab; this is what shows the result of LoginActivity and
     * InformationActivity.
     */
    override fun onResume() {
        super.onResume()
        val signedIn = SaveUtil.token.isNotNull
        // Signed-in users see the stored phone; signed-out users see the login prompt.
        requireView().findViewById<TextView>(R.id.me_name).text = if (signedIn) SaveUtil.phone else "未登录，点击登录"
        // Empty when signed out; otherwise memberType 1 shows VIP and any other value shows a
        // normal user, the same rule as VipActivity.
        requireView().findViewById<TextView>(R.id.me_vip).text =
            if (!signedIn) "" else if (SaveUtil.memberType == 1) "VIP会员" else "普通用户"
    }

    override fun initData() {
    }

    override fun start() {
    }

    companion object {
        fun newInstance() = Home4Fragment()
    }
}
