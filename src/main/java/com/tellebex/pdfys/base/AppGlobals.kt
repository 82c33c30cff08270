/*
 * Keeps the process-wide Application and sends statistics records to the backend. App.onCreate
 * sets application, and ApiConfig reads it for every address. setStatistics builds a JSON body
 * with the type, the name, app_id 353 and the build flavor as channel. It posts the body once, and
 * only logs the answer or the error.
 */
package com.tellebex.pdfys.base

import android.app.Application
import com.tellebex.pdfys.constant.ApiConfig
import com.tellebex.pdfys.utils.APKVersionCodeUtils
import com.tellebex.pdfys.utils.Logger
import com.tellebex.pdfys.utils.OkHttpUtils
import org.json.JSONObject

object AppGlobals {
    /**
     * Must be set before first use, because reading a lateinit property earlier throws
     * UninitializedPropertyAccessException; App.onCreate sets it first thing.
     */
    lateinit var application: Application

    /** Posts one statistics record (type and name) to the backend. */
    fun setStatistics(type: String, name: String) {
        val params = JSONObject()
        params.put("type", type)
        params.put("name", name)
        params.put("app_id", 353)
        // The channel is the build flavor, the same value that BaseActivity.Channel sends.
        params.put("channel", APKVersionCodeUtils.getFlavor())
        // Fire-and-forget: neither callback retries or reports to the user, so a failed record is
        // lost.
        OkHttpUtils.getInstance().postJson(ApiConfig.statistics, params.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "setStatistics++++++ data:$data")
            }

            override fun onError(meg: String?) {
                Logger.d("test", "setStatistics++++++ meg:$meg")
            }
        })
    }
}
