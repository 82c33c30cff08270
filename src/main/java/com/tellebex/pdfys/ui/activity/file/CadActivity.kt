/*
 * Runs a chosen file through a remote conversion to CAD (dwg or dxf) and opens the result. Shared
 * fields carry the job between stages. `format`, `version` and `handleType` describe the request,
 * `fileKey` names the uploaded job, and `isFile` records whether conversion has already finished.
 * A button tap first checks the token and the function endpoint, then calls `upload()`. The upload
 * result arrives over LiveEventBus, after which `getPollings()` repeats until the job is done.
 * `download()` then fetches the URL, saves the file locally and hands it to FileZipActivity. Each
 * stage swaps the loading dialog with `hideLoadings` then `showLoadings`.
 */
package com.tellebex.pdfys.ui.activity.file

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.FileCallback
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import com.lzy.okgo.request.base.Request
import com.tellebex.pdfys.Bean.DownloadBean
import com.tellebex.pdfys.Bean.FileInfo
import com.tellebex.pdfys.Bean.FunctionBean
import com.tellebex.pdfys.Bean.PollingsBean
import com.tellebex.pdfys.Event.SdkEventBean
import com.tellebex.pdfys.R
import com.tellebex.pdfys.base.BasePayActivity
import com.tellebex.pdfys.constant.ApiConfig
import com.tellebex.pdfys.constant.SdkApiConfig
import com.tellebex.pdfys.services.UploadService
import com.tellebex.pdfys.ui.activity.VipActivity
import com.tellebex.pdfys.ui.activity.login.LoginActivity
import com.tellebex.pdfys.ui.view.MyRadioGroup
import com.tellebex.pdfys.utils.DownloadUtils
import com.tellebex.pdfys.utils.FileUtil
import com.tellebex.pdfys.utils.Logger
import com.tellebex.pdfys.utils.OkHttpUtils
import com.tellebex.pdfys.utils.SaveUtil
import com.tellebex.pdfys.utils.click
import com.tellebex.pdfys.utils.isNotNull
import org.json.JSONObject
import java.io.File
import java.util.HashMap

class CadActivity : BasePayActivity() {

    /**
     * Assigned only inside the `intent != null` branch of `initView`; `upload()` reads it, so
     * reaching upload without that assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var fileInfo: FileInfo
    private var fileJson: String? = null
    /**
     * Zero-based index of the checked tab in the `radio` group (tab1 gives 0, tab12 gives 11),
     * sent as `data_version` whatever format is chosen.
     */
    private var version: Int = 0
    /**
     * The `true` default is always replaced in `initView`, where a missing extra yields `false`.
     */
    private var isPhoto:Boolean=true
    override fun layoutId(): Int {
        return R.layout.activity_cad
    }

    override fun start() {
    }

    override fun initData() {

    }

    /**
     * Replaced in `initView` by `SaveUtil.sdkHandleType`; the same value is sent to upload,
     * polling and download so all three refer to one job type.
     */
    private var handleType = "pdf2cad"
    /**
     * Empty until an upload event with code 0 arrives; polling and download both send it as
     * `file_key`.
     */
    private var fileKey = ""
    private var isFile = true
    /**
     * Keeps repeated taps from registering a second LiveEventBus observer, which would react twice
     * to one upload result.
     */
    private var isObserving = false
    /**
     * Either "dwg" or "dxf"; only "dxf" makes the `more` layout visible.
     */
    private var format = "dwg"
    override fun initView() {
        setTop(SaveUtil.sdkType.toString())
        if (intent != null) {
            fileJson= intent.getStringExtra("file")
            isPhoto= intent.getBooleanExtra("isPhoto",false)
            fileInfo = Gson().fromJson(fileJson, FileInfo::class.java)

            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text = FileUtil.FormetFileSize(fileInfo.fileSize)
            // Photos load from their own path with a fallback drawable; other files show an icon
            // chosen from the file type.
            if (isPhoto){
                Glide.with(this)
                    .load(fileInfo.filePath)
                    .error(R.drawable.image)
                    .into(findViewById<ImageView>(R.id.file_icon))
            }else{
                Glide.with(this)
                    .load(FileUtil.getFileTypeImageId(this, fileInfo.filePath))
                    .fitCenter()
                    .into(findViewById<ImageView>(R.id.file_icon))
            }

        }
        handleType=SaveUtil.sdkHandleType.toString()
        // Without a token the user is sent to login and nothing is requested; with one, the
        // base-class calls run before `getData()` starts the conversion flow.
        findViewById<Button>(R.id.download).click {
            if (SaveUtil.token.isNotNull){
                payVersion()
                requestData()
                getData()
            }else{
                startActivity(Intent(this@CadActivity, LoginActivity::class.java))
            }
        }
        // Maps tab ids to version numbers; an id not listed leaves `version` unchanged.
        findViewById<MyRadioGroup>(R.id.radio).setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.tab1 -> version = 0
                R.id.tab2 -> version = 1
                R.id.tab3 -> version = 2
                R.id.tab4 -> version = 3
                R.id.tab5 -> version = 4
                R.id.tab6 -> version = 5
                R.id.tab7 -> version = 6
                R.id.tab8 -> version = 7
                R.id.tab9 -> version = 8
                R.id.tab10 -> version = 9
                R.id.tab11 -> version = 10
                R.id.tab12 -> version = 11
            }
        }
        findViewById<RadioGroup>(R.id.formatRG).setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.format1 -> {
                    format = "dwg"
                    findViewById<LinearLayout>(R.id.more).visibility=View.GONE
                }
                R.id.format2 -> {
                    format = "dxf"
                    findViewById<LinearLayout>(R.id.more).visibility=View.VISIBLE
                }
            }
        }
    }


    /**
     * Posts the token, app id 353 and the sdk type name to the function endpoint. The reply's
     * `status` decides the next step: 2 opens VipActivity; anything else uploads, or downloads
     * directly if an earlier run already finished converting.
     */
    fun getData() {
        val data = JSONObject()
        data.put("token", SaveUtil.token)
        data.put("app_id", 353)
        data.put("name", SaveUtil.sdkType.toString())
        Logger.d("test", "getData++++++++++++ name:${data.optString("name")}")
        OkHttpUtils.getInstance().postJson(ApiConfig.function, data.toString(), object : OkHttpUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "getData+++++++++++ data:${data}")
                val readBean = Gson().fromJson(data.toString(), FunctionBean::class.java)
                if (readBean.status == 2) {//支付
                    startActivity(Intent(this@CadActivity, VipActivity::class.java))
                } else {
                    // isFile starts true and is cleared once polling reports state 3. A later
                    // tap then skips the upload and downloads with the stored fileKey.
                    if (isFile) {
                        showLoadings("正在上传中")
                        upload()
                    } else {
                        hideLoadings()
                        showLoadings("正在下载中")
                        download()
                    }
                }

            }

            // A failed check only logs; no dialog is shown, so nothing needs hiding.
            override fun onError(meg: String?) {
                Logger.d("test", "getData+++++++++++++ meg:$meg")
            }

        })

    }

    /**
     * Sends the file plus a form map whose `option` entry is itself a JSON string. For example,
     * dxf with tab3 checked gives `{"data_format":"dxf","data_version":2}`. The result does not
     * return here but arrives later as an SdkEventBean on the event bus.
     */
    private fun upload() {
        val filePath = fileInfo.filePath
        val file = File(filePath)
        val option = JSONObject()
        option.put("data_format", format)
        option.put("data_version", version)

        val data = HashMap<String, String>()
        data["handle_type"] = handleType
        data["option"] = option.toString()
        Logger.d("test", "upload+++++++++++++++++ ${fileInfo.filePath}")
        Logger.d("test", "upload+++++++++++++++++ data:${data}")
        Logger.d("test", "upload+++++++++++++++++ data:$option")

        UploadService.upload(
            this,
            file, data
        )
        // The observer is tied to this activity's lifecycle and registered once; later uploads
        // reuse it.
        if (isObserving) return
        isObserving = true
        LiveEventBus.get(SdkEventBean::class.java)
            .observe(
                this
            ) {
                // The service is stopped on every event, success or failure, before the result is
                // inspected.
                UploadService.stopService(this)
                if (it != null) {
                    if (it.code == 0) {
                        // The key returned by the upload identifies the job for `getPollings()`
                        // and `download()`.
                        fileKey = it.data.file_key
                        hideLoadings()
                        showLoadings("正在转换中")
                        getPollings()
                    } else {
                        // A non-zero code only closes the dialog, unlike the null case which also
                        // shows a failure toast.
                        hideLoadings()
                    }
                } else {
                    hideLoadings()
                    showToastFailure("上传失败")
                }

            }
    }

    /**
     * Checks the state of `data[0]` for the current job. State 3 means done, so it downloads.
     * States 1 and 4 trigger an immediate new request with no delay, so polling repeats back to
     * back until another state arrives. Any other state ends with a failure toast.
     */
    private fun getPollings() {
        val params: HashMap<String, String> = HashMap()
        //添加参数
        params["handle_type"] = handleType
        params["file_key"] = fileKey
        OkHttpUtils.getInstance().getFileJson(SdkApiConfig.getPollings, params, object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                val readBean = Gson().fromJson(data.toString(), PollingsBean::class.java)
                if (readBean.data[0].state == 3) {
                    // Clearing this makes the next tap skip the upload and download again with the
                    // stored key.
                    isFile = false
                    findViewById<Button>(R.id.download).text = "前往下载"
                    hideLoadings()
                    showLoadings("正在下载中")
                    download()
                } else if (readBean.data[0].state == 1 || readBean.data[0].state == 4) {
                    getPollings()
                } else {
                    hideLoadings()
                    showToastFailure("转换失败")
                }
                Logger.d("test", "upload+++++++++++++++++ data:$data")
            }

            // A network error ends the polling chain silently apart from the log.
            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test", "upload+++++++++++++++++ meg:$meg")
            }
        }
        )
    }

    /**
     * Asks the backend for a stored-object URL for the job, then downloads that URL with OkGo into
     * external storage and opens the saved file.
     */
    private fun download() {
        val data = JSONObject()
        data.put("handle_type", handleType)
        data.put("file_key", fileKey)
        data.put("token", SaveUtil.token)

        DownloadUtils.getInstance()
            .postJson(ApiConfig.download, data.toString(), object : DownloadUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    // Called before the reply is parsed, so it runs even when parsing yields null
                    // and the method returns early.
                    SaveUtil.setVipType()
                    val downloadBean = Gson().fromJson(data.toString(), DownloadBean::class.java)
                    if (downloadBean == null) {
                        return
                    }
                    // Only the last path segment of oss_name is used. That becomes the file name
                    // under the tellebex/down directory.
                    val ossName = File(downloadBean.data.oss_name).name
                    val path =
                        Environment.getExternalStorageDirectory().path + "/tellebex/down/"
                    // Inside this callback `this` is the DownloadUtils.HttpCallBack object, so the
                    // OkGo request is tagged with it rather than the activity.
                    OkGo.get<File>(downloadBean.data.oss_url)
                        .tag(this)
                        .execute(object :
                            FileCallback(path, ossName) {
                            override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                                super.onStart(request)
                            }

                            override fun onSuccess(response: Response<File>?) {
                                Logger.d(
                                    TAG,
                                    "onSuccess: +++++++++++++"
                                )
                                val intent = Intent(
                                    this@CadActivity,
                                    FileZipActivity::class.java
                                )
                                // The FileInfo is built from the saved local file at `path +
                                // ossName`, the same name FileCallback wrote to.
                                intent.putExtra(
                                    "file",
                                    Gson().toJson(
                                        FileUtil.getFileInfoFromFile(
                                            File(
                                                path + ossName
                                            )
                                        )
                                    )
                                )
                                // Keeps the text after the last dot, so "a.b.dwg" gives type "dwg".
                                val type = ossName.substringAfterLast(".")
                                intent.putExtra("type", type)
                                // This extra is the remote URL, not the local path of the saved
                                // copy.
                                intent.putExtra("path", downloadBean.data.oss_url)
                                intent.putExtra("isPhoto", false)
                                startActivity(intent)
                                // Finishing here removes this screen so back navigation skips the
                                // converted job.
                                finish()
                            }

                            // A failed file download closes the dialog without a toast.
                            override fun onError(response: Response<File>) {
                                hideLoadings()
                                Logger.d(TAG, "onError: +++++++++++++")
                            }

                            // Progress is only logged; the dialog text stays "正在下载中" throughout.
                            override fun downloadProgress(progress: Progress) {
                                Logger.d(
                                    TAG,
                                    "downloadProgress: +++++++++++++$progress"
                                )

                            }
                        })
                }

                // A failed URL request closes the dialog and only logs.
                override fun onError(meg: String?) {
                    hideLoadings()
                    Logger.d("test", "支付数据 meg:$meg")
                }

            })


    }
}
