/*
 * Membership screen. It shows VIP or normal user from SaveUtil.memberType on each resume. The pay
 * button posts the token and app_id 353 to ApiConfig.pay, toasts the result, and then asks for the
 * member type again.
 */
package com.tellebex.pdfys.ui.activity

import android.widget.Button
import android.widget.TextView
import com.tellebex.pdfys.R
import com.tellebex.pdfys.base.BaseActivity
import com.tellebex.pdfys.constant.ApiConfig
import com.tellebex.pdfys.utils.OkHttpUtils
import com.tellebex.pdfys.utils.SaveUtil
import com.tellebex.pdfys.utils.click
import com.tellebex.pdfys.utils.toast
import org.json.JSONObject

/** The membership state and one purchase, which the billing service answers. */
class VipActivity : BaseActivity() {
    override fun layoutId() = R.layout.activity_vip

    override fun initView() {
        setTop("会员中心")
        findViewById<Button>(R.id.vip_pay).click { pay() }
    }

    /**
     * The token is sent as it is; an empty session still reaches the backend, and the backend's
     * answer decides what happens.
     */
    private fun pay() {
        val params = JSONObject()
        params.put("token", SaveUtil.token)
        params.put("app_id", 353)
        OkHttpUtils.getInstance().postJson(ApiConfig.pay, params.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                // Counts as paid only when data.paid is literally true; a missing data object or
                // key gives false, and the toast then shows msg or "未支付".
                val paid = data.optJSONObject("data")?.optBoolean("paid") == true
                toast(this@VipActivity, if (paid) "支付成功" else data.optString("msg", "未支付"))
                // Called whether or not the payment went through, so the stored member type
                // follows the backend either way.
                requestMember()
            }

            override fun onError(meg: String?) {
                toast(this@VipActivity, "支付失败")
            }
        })
    }

    /**
     * Reads memberType on every resume, so returning from another screen shows the value that is
     * stored at that moment. memberType 1 means VIP, and any other value means a normal user.
     */
    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.vip_state).text = if (SaveUtil.memberType == 1) "VIP会员" else "普通用户"
    }

    /**
     * Refreshes membership once, when the screen is created.
     */
    override fun initData() {
        requestMember()
    }

    override fun start() {
    }
}
