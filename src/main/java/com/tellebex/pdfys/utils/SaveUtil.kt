/*
 * Keeps login, membership and conversion settings in one SharedPreferences file, and each property
 * reads or writes that file directly. init must run before any property is touched. sdkType holds
 * the chosen function label and sdkHandleType turns it into the server's handle type. setVipType
 * refreshes memberType from the backend.
 */
package com.tellebex.pdfys.utils

import android.content.Context
import android.content.SharedPreferences
import com.tellebex.pdfys.constant.ApiConfig
import org.json.JSONObject

/** The app's stored state, on SharedPreferences. */
object SaveUtil {
    /**
     * Reading or writing any property before init throws, because this is lateinit.
     */
    private lateinit var prefs: SharedPreferences

    /** Each function label's handle type on the conversion server. */
    private val HANDLE_TYPES = mapOf(
        "PDF转图片" to "pdf2img", "PDF压缩" to "pdfcompress", "PDF拆分" to "pdfsplit", "PDF旋转" to "pdfrotate",
        "PDF图片获取" to "pdfextractimage", "PDF转CAD" to "pdf2cad", "PDF转PPT" to "pdf2ppt", "PDF转TXT" to "pdf2txt",
        "PDF转Html" to "pdf2html", "PDF转Word" to "pdf2word", "PDF转Excel" to "pdf2excel", "PPT转图片" to "ppt2img",
        "Word转PDF" to "word2pdf", "PPT转PDF" to "ppt2pdf", "视频压缩" to "videocompress", "图片转PDF" to "img2pdf",
        "图片压缩" to "imgcompress", "图片格式转换" to "img2jpg", "Word压缩" to "wordcompress", "Word转图片" to "word2img",
        "CAD版本转换" to "cadversion", "CAD转DWF" to "cad2dwf", "CAD转图片" to "cad2img", "CAD转PDF" to "cad2pdf",
        "电子书转TXT" to "eb2txt", "电子书转Word" to "eb2word", "电子书转PDF" to "eb2pdf", "WPS转PDF" to "wps2pdf",
        "XPS转PDF" to "xps2pdf", "PPT压缩" to "pptcompress", "Excel转图片" to "excel2img", "Excel转PDF" to "excel2pdf",
        "TXT转PDF" to "txt2pdf"
    )

    fun init(context: Context) {
        prefs = context.getSharedPreferences("pdfys", Context.MODE_PRIVATE)
    }

    /**
     * Storing null works like removing the key, so the token then reads back as null.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    /** The signed-in account's phone, shown on the account screen. */
    var phone: String?
        get() = prefs.getString("phone", null)
        set(value) = prefs.edit().putString("phone", value).apply()

    /**
     * Sent as the token header by the conversion calls; when it is unset, they send an empty
     * header.
     */
    val sdkToken: String? get() = prefs.getString("sdkToken", null)

    fun setSdkToken(token: String?) = prefs.edit().putString("sdkToken", token).apply()

    var sdkType: String?
        get() = prefs.getString("sdkType", null)
        set(value) = prefs.edit().putString("sdkType", value).apply()

    /**
     * Null when no label is stored or when the label is not in the table.
     */
    val sdkHandleType: String? get() = HANDLE_TYPES[sdkType]

    /**
     * Reads true until something stores false.
     */
    var examine: Boolean
        get() = prefs.getBoolean("examine", true)
        set(value) = prefs.edit().putBoolean("examine", value).apply()

    /** The member's type from the backend: 1 for a paid member, 0 otherwise. */
    var memberType: Int
        get() = prefs.getInt("memberType", 0)
        set(value) = prefs.edit().putInt("memberType", value).apply()

    /** Asks the backend again for the member's type and stores it. */
    fun setVipType() {
        // Returns without sending a request when the token is null or empty.
        if (!token.isNotNull) return
        val params = JSONObject()
        params.put("token", token)
        params.put("app_id", 353)
        OkHttpUtils.getInstance().postJson(ApiConfig.member, params.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                // Stores vip_type only when the answer holds a data object; if vip_type is missing
                // there, 0 is stored.
                data.optJSONObject("data")?.let { memberType = it.optInt("vip_type") }
            }

            // Failures are only logged, so memberType keeps its last stored value.
            override fun onError(meg: String?) {
                Logger.d("test", "setVipType+++++ meg:$meg")
            }
        })
    }
}
