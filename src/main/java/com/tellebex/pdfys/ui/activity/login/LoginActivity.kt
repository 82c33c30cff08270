/*
 * Sign-in screen. The button checks that both fields are filled, then posts phone and password to
 * ApiConfig.login. A non-empty data.token is stored with the phone, membership is refreshed and
 * the screen closes. Any other answer only shows a toast and leaves the form open.
 */
package com.tellebex.pdfys.ui.activity.login

import android.widget.Button
import android.widget.EditText
import com.tellebex.pdfys.R
import com.tellebex.pdfys.base.BaseActivity
import com.tellebex.pdfys.constant.ApiConfig
import com.tellebex.pdfys.utils.Logger
import com.tellebex.pdfys.utils.OkHttpUtils
import com.tellebex.pdfys.utils.SaveUtil
import com.tellebex.pdfys.utils.click
import com.tellebex.pdfys.utils.toast
import org.json.JSONObject

/** Signs in with phone and password; the backend's token is stored and the screen closes. */
class LoginActivity : BaseActivity() {
    override fun layoutId() = R.layout.activity_login

    override fun initView() {
        setTop("登录")
        findViewById<Button>(R.id.login).click {
            // Trims only the phone; the password is sent exactly as typed, spaces included.
            val phone = findViewById<EditText>(R.id.login_phone).text.toString().trim()
            val password = findViewById<EditText>(R.id.login_password).text.toString()
            // Both fields must be non-empty, and the phone is checked after trimming, so spaces
            // alone count as empty.
            if (phone.isEmpty() || password.isEmpty()) {
                toast(this, "请输入手机号和密码")
                return@click
            }
            login(phone, password)
        }
    }

    private fun login(phone: String, password: String) {
        val params = JSONObject()
        params.put("phone", phone)
        params.put("password", password)
        // The password travels in the JSON body to ApiConfig.login.
        OkHttpUtils.getInstance().postJson(ApiConfig.login, params.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                // optString returns "" for a missing key, and a missing data object gives null;
                // isNullOrEmpty treats both as a failed login.
                val token = data.optJSONObject("data")?.optString("token")
                // On failure the backend's msg is shown if present, otherwise "登录失败".
                if (token.isNullOrEmpty()) {
                    toast(this@LoginActivity, data.optString("msg", "登录失败"))
                    return
                }
                // Token and phone are stored before finish(), so the me tab's onResume already
                // sees the signed-in state.
                SaveUtil.token = token
                SaveUtil.phone = phone
                // Runs after the token is stored, so the membership refresh starts in the new
                // session.
                requestMember()
                toast(this@LoginActivity, "登录成功")
                finish()
            }

            // A transport error is only logged and toasted; the entered fields are kept for a
            // retry.
            override fun onError(meg: String?) {
                Logger.d(TAG, "login+++++ meg:$meg")
                toast(this@LoginActivity, "登录失败")
            }
        })
    }

    override fun initData() {
    }

    override fun start() {
    }
}
