/*
 * Base screen that fixes the order of creation. It sets the content view from layoutId(), then
 * calls initView, initData and start, in that order. It also gives subclasses three helpers: a
 * toolbar with a back arrow, a channel-settings request that updates SaveUtil.examine, and a
 * membership refresh through SaveUtil.
 */
package com.tellebex.pdfys.base

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.tellebex.pdfys.R
import com.tellebex.pdfys.constant.ApiConfig
import com.tellebex.pdfys.utils.APKVersionCodeUtils
import com.tellebex.pdfys.utils.Logger
import com.tellebex.pdfys.utils.OkHttpUtils
import com.tellebex.pdfys.utils.SaveUtil
import com.tellebex.pdfys.utils.click
import org.json.JSONObject

abstract class BaseActivity : AppCompatActivity() {
    val TAG: String = javaClass.simpleName

    abstract fun layoutId(): Int
    abstract fun initView()
    abstract fun initData()
    abstract fun start()

    /**
     * setContentView runs before the hooks, so findViewById works inside initView, and initData
     * can rely on the views that initView prepared.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId())
        initView()
        initData()
        start()
    }

    /** Sets the toolbar title and shows the back arrow, which closes the screen. */
    fun setTop(title: String) {
        // Uses a safe call, so a layout without toolbar_title or a back button is skipped instead
        // of crashing.
        findViewById<TextView>(R.id.toolbar_title)?.text = title
        findViewById<ImageButton>(R.id.toolbar_left_image_back)?.let {
            it.visibility = View.VISIBLE
            it.click { finish() }
        }
    }

    /** Asks the backend for the channel's settings and stores examine. */
    fun Channel() {
        val params = JSONObject()
        params.put("app_id", 353)
        params.put("channel", APKVersionCodeUtils.getFlavor())
        // versionName comes from the installed package, so the backend sees the running build's
        // version.
        params.put("version", packageManager.getPackageInfo(packageName, 0).versionName)
        OkHttpUtils.getInstance().postJson(ApiConfig.channel, params.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                Logger.d(TAG, "Channel+++++ data:$data")
                // If "data" is missing, nothing changes; if "examine" is missing or not a boolean,
                // optBoolean returns the current value, so only a real boolean overwrites it.
                data.optJSONObject("data")?.let { SaveUtil.examine = it.optBoolean("examine", SaveUtil.examine) }
            }

            override fun onError(meg: String?) {
                Logger.d(TAG, "Channel+++++ meg:$meg")
            }
        })
    }

    /** Asks the backend for the member's type with the token and stores it. */
    fun requestMember() {
        // All the work is in SaveUtil.setVipType(). LoginActivity calls this after storing a
        // token, and VipActivity calls it after a payment answer and on creation.
        SaveUtil.setVipType()
    }
}
