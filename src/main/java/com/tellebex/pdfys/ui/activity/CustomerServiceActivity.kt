/*
 * Shows a customer service contact whose text can be copied to the clipboard. initView styles the
 * shared toolbar white with a dark back icon and wires the back and copy buttons. start then calls
 * requestService, which fills tvContent1 from the server's response. The copy button reads
 * tvContent1 at click time, so before the response arrives it copies the layout's initial text.
 */
package com.tellebex.pdfys.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.tellebex.pdfys.Bean.ServiceBean
import com.tellebex.pdfys.R
import com.tellebex.pdfys.base.BaseActivity
import com.tellebex.pdfys.constant.ApiConfig
import com.tellebex.pdfys.utils.Logger
import com.tellebex.pdfys.utils.OkHttpUtils
import com.tellebex.pdfys.utils.click
import com.tellebex.pdfys.utils.toast
import org.json.JSONObject

class CustomerServiceActivity : BaseActivity() {
    override fun layoutId(): Int {
        return R.layout.activity_customer_service
    }

    override fun initData() {
    }

    override fun initView() {

        setTop("客服")
        // These styling calls use safe calls and are skipped if the layout lacks the view, but the
        // click binding below has no safe call.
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
        findViewById<ImageButton>(R.id.toolbar_left_image_back)?.visibility = View.VISIBLE
        // Routing through onBackPressed makes the toolbar arrow act like the system back key.
        findViewById<ImageButton>(R.id.toolbar_left_image_back).click {
            onBackPressed()
        }

        findViewById<ImageView>(R.id.ivCopy1).click {
            // Copies exactly what is currently shown, which is the fetched email or the fallback
            // once a response has arrived.
            val c = findViewById<TextView>(R.id.tvContent1).text.toString()
            val cm =  getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val mClipData = ClipData.newPlainText("Label", c)
            cm.setPrimaryClip(mClipData)
            toast(this, "复制成功")
        }

    }

    override fun start() {
        requestService()
    }

    /**
     * Sends an empty parameter map. onError does nothing, so on failure tvContent1 keeps its
     * layout text.
     */
    private fun requestService() {
        val params = HashMap<String, String>()
        OkHttpUtils.getInstance().getJson(
            ApiConfig.requestService,
            params,
            object : OkHttpUtils.HttpCallBack {
                override fun onError(meg: String?) {
                }

                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "判断会员+++++ data:$data")
                    val bean = Gson().fromJson(data.toString(), ServiceBean::class.java)
                    // Only a null data list takes the fixed fallback; a non-null list is read at
                    // index 0, which is the only entry shown.
                    if (bean.data != null) {
                        findViewById<TextView>(R.id.tvContent1).text = bean.data[0].email
                    } else {
                        findViewById<TextView>(R.id.tvContent1).text = "support@mail.example"
                    }
                }
            }
        )
    }
}
