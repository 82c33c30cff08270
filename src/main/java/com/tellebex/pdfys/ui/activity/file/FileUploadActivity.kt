/*
 * Shows a file passed in as JSON, then uploads it for conversion, polls until the conversion ends,
 * and downloads the result. A tap on the download button calls getData, which checks the function
 * status and then either starts upload or, once a conversion has finished, goes straight to
 * download. upload hands the file to UploadService and learns the result through a LiveEventBus
 * SdkEventBean event, which yields the fileKey that getPollings and download both send. The shared
 * fields isFile, fileKey, handleType and json carry state across these steps, so setJson must run
 * before the first upload.
 */
package com.tellebex.pdfys.ui.activity.file

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Environment
import android.widget.Button
import android.widget.ImageView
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
import com.tellebex.pdfys.utils.DownloadUtils
import com.tellebex.pdfys.utils.FileUtil
import com.tellebex.pdfys.utils.Logger
import com.tellebex.pdfys.utils.OkHttpUtils
import com.tellebex.pdfys.utils.SaveUtil
import com.tellebex.pdfys.utils.click
import com.tellebex.pdfys.utils.isNotNull
import org.json.JSONObject
import java.io.File

//上传文件操作
class FileUploadActivity : BasePayActivity() {
    /**
     * Raw JSON from the "file" extra; it is parsed once into fileInfo and not read again.
     */
    private var fileJson: String? = null
    /**
     * The default of true never shows, because initView overwrites it with the extra, whose own
     * default is false.
     */
    private var isPhoto = true
    /**
     * Replaced in initView by SaveUtil.sdkHandleType, so the literal here only holds until then.
     */
    private var handleType: String = "pdf2cad"
    /**
     * Assigned only inside the intent block of initView; upload reads filePath from it, so reading
     * it before initView has run throws.
     */
    private lateinit var fileInfo: FileInfo
    /**
     * Empty until the upload event reports code 0; getPollings and download both send it as
     * "file_key".
     */
    private var fileKey = ""
    /**
     * Starts true and turns false only when polling reports state 3, so a later tap skips the
     * upload and goes straight to download.
     */
    private var isFile = true
    /**
     * Keeps upload from registering a second LiveEventBus observer when it runs again, which would
     * handle each result event twice.
     */
    private var isObserving = false
    /**
     * Filled once by setJson and sent as the "option" field of every upload.
     */
    private var json: JSONObject = JSONObject()

    override fun layoutId() = R.layout.activity_file_show

    override fun initView() {
        setTop("${SaveUtil.sdkType}")
        intent?.let { intent ->
            fileJson = intent.getStringExtra("file")
            isPhoto = intent.getBooleanExtra("isPhoto", false)

            // Needs fileName, fileSize and filePath from the extra; the same object later supplies
            // the upload path.
            fileInfo = Gson().fromJson(fileJson, FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text =
                FileUtil.FormetFileSize(fileInfo.fileSize)
            // A photo loads the file itself as the icon, with a fallback drawable on error; any
            // other file shows an icon picked from its path by FileUtil.
            if (isPhoto)
                Glide.with(this)
                    .load(fileInfo.filePath)
                    .error(R.drawable.image)
                    .into(findViewById<ImageView>(R.id.file_icon))
            else
                Glide.with(this)
                    .load(FileUtil.getFileTypeImageId(this, fileInfo.filePath))
                    .fitCenter()
                    .into(findViewById<ImageView>(R.id.file_icon))
        }
        // Concatenating with "" turns the value into a String for the map fields and for the when
        // in setJson.
        handleType = SaveUtil.sdkHandleType + ""
        findViewById<Button>(R.id.download).click {
            // Without a token only LoginActivity opens; none of the three calls below runs.
            if (SaveUtil.token.isNotNull) {
                payVersion()
                requestData()
                // getData runs last of the three and alone decides between upload, download and
                // VipActivity.
                getData()
            } else
                startActivity(Intent(this@FileUploadActivity, LoginActivity::class.java))
        }

        // Runs once during initView, so json is built before any tap can reach upload.
        setJson()
    }

    private fun setJson() {
        // Matches the same value as handleType; a type not listed leaves json as "{}". For
        // example, "pdf2word" gives {"data_format":"doc"} as the option.
        when (SaveUtil.sdkHandleType + "") {
            "eb2word", "eb2pdf", "eb2txt", "cad2dwf" -> {
                json.put("", "")
            }
            "xps2pdf" -> {
                json.put("page_type", "all")
            }
            "pdfextractimage" -> {
                json.put("data_format", "jpg")
            }
            "txt2pdf" -> {
                json.put("page_type", "all")
            }
            "pdf2html" -> {
                json.put("page_type", "all")
            }
            "pdf2word" -> {

                json.put("data_format", "doc")
            }
            "pdf2cad" -> {
                json.put("data_format", "dwg")
            }
            "pdf2ppt" -> {
                json.put("data_format", "ppt")
            }
            "pdf2txt" -> {
                json.put("page_type", "all")
            }
            "pdf2excel" -> {
                json.put("data_format", "xls")
            }
            "ppt2pdf" -> {
                json.put("page_type", "all")
            }
            "word2pdf" -> {
                json.put("page_type", "all")
            }
            "cad2pdf" -> {
                json.put("color_type", "1")
            }
            "excel2pdf" -> {
                json.put("page_type", "all")
            }
            "wps2pdf" -> {
                json.put("page_type", "all")
            }
        }
    }

    //查询功能状态
    fun getData() {
        val jsonParams = JSONObject()
        jsonParams.put("token", SaveUtil.token)
        jsonParams.put("app_id", 353)
        jsonParams.put("name", SaveUtil.sdkType + "")
        Logger.d("test", "getData++++++++++++ name:" + jsonParams.optString("name"))
        // The reply decides the next step: upload, download or the VIP screen.
        OkHttpUtils.getInstance().postJson(
            ApiConfig.function,
            jsonParams.toString(),
            object : OkHttpUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "getData+++++++++++ data:$data")
                    val type = Gson().fromJson(
                        data.toString(),
                        FunctionBean::class.java
                    )
                    // Status 2 opens VipActivity and stops the flow; any other status goes on.
                    if (type.status == 2) {
                        startActivity(Intent(this@FileUploadActivity, VipActivity::class.java))
                    } else {
                        if (isFile) {
                            showLoadings("正在上传中")
                            upload()
                        } else {
                            // Hides the current dialog first, so the download message replaces it
                            // instead of stacking.
                            hideLoadings()
                            showLoadings("正在下载中")
                            download()
                        }
                    }
                }

                // Only logs, so the flow stops here and the user sees nothing.
                override fun onError(meg: String?) {
                    Logger.d("test", "getData+++++++++++++ meg:$meg")
                }

            })
    }

    private fun upload() {
        val file = File(fileInfo.filePath)
        val map = HashMap<String, String>()
        map["handle_type"] = handleType.toString()
        // The option map goes as a JSON string, e.g. "{\"data_format\":\"dwg\"}" for pdf2cad.
        map["option"] = json.toString()

        Logger.d("test", "upload+++++++++++++++++ ${fileInfo.filePath}")
        Logger.d("test", "upload+++++++++++++++++ data:$map")
        Logger.d("test", "upload+++++++++++++++++ data:$json")

        // The result does not come back from this call; it arrives later as an SdkEventBean on
        // LiveEventBus.
        UploadService.upload(this, file, map)

        if (isObserving) return
        isObserving = true
        // Bound to this activity's lifecycle. Every event stops UploadService, whatever its
        // outcome.
        LiveEventBus.get(SdkEventBean::class.java).observe(this, { bean: SdkEventBean? ->
            UploadService.stopService(this)
            if (bean != null) {
                // Code 0 stores the key and starts polling; any other code just closes the dialog,
                // with no toast.
                if (bean.code == 0) {
                    fileKey = bean.data.file_key
                    hideLoadings()
                    showLoadings("正在转换中")
                    getPollings()
                } else {
                    hideLoadings()
                }
            } else {
                hideLoadings()
                showToastFailure("上传失败")
            }
        })
    }

    /**
     * Calls itself again from its own callback, with no delay or retry limit, until the state
     * changes or a request fails.
     */
    private fun getPollings() {
        val map = HashMap<String, String>()
        map["handle_type"] = handleType.toString()
        map["file_key"] = fileKey
        OkHttpUtils.getInstance().getFileJson(
            SdkApiConfig.getPollings,
            map,
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    val bean =
                        Gson().fromJson(data.toString(), PollingsBean::class.java)
                    // Reads only the first entry of data; its state alone picks between download,
                    // another poll and failure.
                    if (bean.data[0].state == 3) {
                        // Set before download starts, so if the download fails, tapping the button
                        // again calls download directly.
                        isFile = false
                        findViewById<Button>(R.id.download).text = "前往下载"
                        hideLoadings()
                        showLoadings("正在下载中")
                        download()
                    } else if (bean.data[0].state == 1 || bean.data[0].state == 4) {
                        getPollings()
                    } else {
                        hideLoadings()
                        showToastFailure("转换失败")
                    }
                    Logger.d("test", "upload+++++++++++++++++ data:$data")
                }

                // A failed request ends polling for good; only a new tap restarts the flow.
                override fun onError(meg: String?) {
                    hideLoadings()
                    Logger.d("test", "upload+++++++++++++++++ meg:$meg")
                }
            })
    }


    /**
     * Runs in two steps. The first request, which carries the token, returns oss_url and oss_name.
     * The file is then fetched from oss_url and saved as tellebex/down/oss_name on external
     * storage.
     */
    private fun download() {
        val jsonParams = JSONObject()
        // Sends the same handle type and file key that polling used, plus the token.
        jsonParams.put("handle_type", handleType)
        jsonParams.put("file_key", fileKey)
        jsonParams.put("token", SaveUtil.token)

        DownloadUtils.getInstance().postJson(
            ApiConfig.download,
            jsonParams.toString(),
            object : DownloadUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    SaveUtil.setVipType()
                    val bean = Gson().fromJson(
                        data.toString(),
                        DownloadBean::class.java
                    ) ?: return

                    SaveUtil.setVipType()
                    // The trailing slash lets destDir.plus(oss_name) below rebuild the exact path
                    // that FileCallback writes to.
                    val destDir = "${Environment.getExternalStorageDirectory().path}/tellebex/down/"

                    OkGo.get<File>(bean.data.oss_url)
                        .tag(this)
                        .execute(object : FileCallback(destDir, bean.data.oss_name) {
                            override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                                super.onStart(request)
                            }

                            // Turns the saved local file into a FileInfo and passes it on as JSON,
                            // the same format this screen reads from its own "file" extra.
                            override fun onSuccess(response: Response<File>?) {
                                Logger.d(TAG, "onSuccess: +++++++++++++")
                                val intent = Intent(this@FileUploadActivity, FileZipActivity::class.java).apply {
                                    putExtra(
                                        "file",
                                        Gson().toJson(FileUtil.getFileInfoFromFile(File(destDir.plus(bean.data.oss_name))))
                                    )
                                    // Passes the text after the last dot, so "report.docx" gives
                                    // "docx".
                                    putExtra(
                                        "type",
                                        bean.data.oss_name.substringAfterLast(".")
                                    )
                                    // "path" holds the remote oss_url, not the local file path.
                                    putExtra("path", bean.data.oss_url)
                                    putExtra("isPhoto", false)
                                }
                                startActivity(intent)
                                // Finishing means that going back from FileZipActivity skips this
                                // screen.
                                finish()
                            }

                            // Only hides the dialog; no toast is shown, and isFile is already
                            // false, so a new tap tries the download again.
                            override fun onError(response: Response<File>) {
                                Logger.d(TAG, "onError: +++++++++++++")
                                hideLoadings()
                            }

                            // Progress is only logged; the dialog text does not change.
                            override fun downloadProgress(progress: Progress) {
                                Logger.d(TAG, "downloadProgress: +++++++++++++$progress")
                            }
                        })
                }

                // A failed first request also ends in silence, apart from the log entry.
                override fun onError(meg: String?) {
                    hideLoadings()
                    Logger.d("test", "支付数据 meg:$meg")
                }
            })
    }

    override fun initData() {
    }

    override fun start() {

    }
}
