/*
 * Runs a file upload on the IntentService worker thread. Callers use the companion's upload, which
 * packs the file and a string map into the Intent, and onHandleIntent unpacks them for
 * executeUpload. executeUpload adds an id to the map and passes everything to
 * DownloadUtils.uploadFileHeader. The result goes out on LiveEventBus as an SdkEventBean: it wraps
 * a parsed SdkBean on success and is null on error, so subscribers must handle both.
 */
package com.tellebex.pdfys.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tellebex.pdfys.Bean.SdkBean
import com.tellebex.pdfys.Event.SdkEventBean
import com.tellebex.pdfys.constant.SdkApiConfig
import com.tellebex.pdfys.utils.AppUtils
import com.tellebex.pdfys.utils.DownloadUtils
import com.tellebex.pdfys.utils.StringUtil
import com.tellebex.pdfys.utils.toast
import org.json.JSONObject
import java.io.File
import java.util.HashMap

class UploadService : IntentService("UploadService") {
    companion object {
        /**
         * The extras use the keys "file" and "map", which onHandleIntent reads back, so the two
         * must stay in step. File and HashMap are both Serializable, which lets putExtra take
         * them.
         */
        fun upload(context: Context, file: File, map: HashMap<String, String>) {
            val intent = Intent(context, UploadService::class.java)
            intent.putExtra("file", file)
            intent.putExtra("map", map)
            context.startService(intent)
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, UploadService::class.java))
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            // These casts expect the extras that upload puts in; an Intent started any other way
            // would fail here.
            val file = intent.getSerializableExtra("file") as File
            val map = intent.getSerializableExtra("map") as HashMap<String, String>
            executeUpload(file, map)
        }
    }

    /**
     * 执行上传
     */
    private fun executeUpload(file: File, map: HashMap<String, String>) {
        // The id is "WU_FILE_" followed by AppUtils.orderTimes and StringUtil.getNum(10), and it
        // overwrites any id the caller put in the map.
        map["id"] = "WU_FILE_" + AppUtils.orderTimes + StringUtil.getNum(10)
        DownloadUtils.getInstance()
            .uploadFileHeader(SdkApiConfig.upload, map, file.name, file, object :
                DownloadUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    val sdkBean = Gson().fromJson(data.toString(), SdkBean::class.java)
                    LiveEventBus.get(SdkEventBean::class.java).post(SdkEventBean(sdkBean))
                }

                // On failure a toast is shown and null is posted, so observers still get an event.
                override fun onError(meg: String?) {
                    toast(this@UploadService, "网络波动，上传失败，请重试")
                    LiveEventBus.get(SdkEventBean::class.java).post(null)
                }
            })
    }
}
