/*
 * Collects image output options for a file passed in as JSON, then runs an upload, poll and
 * download chain against a conversion service. A tap on download first checks the token, then asks
 * the function endpoint whether the user may proceed; status 2 opens the VIP screen. Otherwise it
 * uploads on the first pass or downloads once a conversion has finished. Upload hands the file and
 * options to UploadService and waits for an SdkEventBean carrying the file key. Polling repeats
 * until the state is 3; download then fetches a storage URL, checks the file name, saves the file
 * and opens FileZipActivity. The option fields and fileKey/isFile carry state between these steps.
 */
package com.tellebex.pdfys.ui.activity.file

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Environment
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
import com.tellebex.pdfys.utils.loge
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import org.json.JSONObject
import java.io.File
import java.util.HashMap

class Cad2ImgActivity : BasePayActivity() {
    /**
     * Raw FileInfo JSON from the "file" extra, parsed in initView.
     */
    private var fileJson: String? = null
    /**
     * Overwritten in initView by the "isPhoto" extra, which defaults to false when absent.
     */
    private var isPhoto = true
    /**
     * Assigned only when the activity has an intent; upload reads filePath from it, so it must be
     * set before the first upload.
     */
    private lateinit var fileInfo: FileInfo
    /**
     * Replaced in initView by SaveUtil.sdkHandleType; the same value goes to the upload, polling
     * and download requests.
     */
    private var handleType = "pdf2cad"

    /**
     * Empty until an upload event with code 0 supplies the key; getPollings and download both send
     * it.
     */
    private var fileKey = ""
    private var format = "jpg"
    private var isFile = true
    /**
     * Guards the LiveEventBus registration so repeated uploads never add a second observer.
     */
    private var isObserving = false
    /**
     * Sent as color_type: 1 for colour1, 0 for colour2.
     */
    private var colour = 1
    /**
     * An empty value marks the custom choice, which upload fills from the text field.
     */
    private var bg = "#FFFFFF"
    private var quality = 100

    override fun initView() {
        setTop(SaveUtil.sdkType.toString())
        intent?.let { intent ->
            fileJson = intent.getStringExtra("file")
            // Chooses the icon below: a photo loads the file itself with a fallback drawable,
            // other files get a type icon.
            isPhoto = intent.getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson(fileJson, FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text = FileUtil.FormetFileSize(fileInfo.fileSize)
            if (isPhoto) {
                Glide.with(this).load(fileInfo.filePath).error(
                    R.drawable.image
                )
                    .into(findViewById<ImageView>(R.id.file_icon))
            } else {
                Glide.with(this).load(FileUtil.getFileTypeImageId(this, fileInfo.filePath)).fitCenter()
                    .into(findViewById<ImageView>(R.id.file_icon))
            }
        }
        handleType = SaveUtil.sdkHandleType.toString()
        findViewById<Button>(R.id.download).click {
            // Without a token, none of the conversion requests run and the login screen opens
            // instead.
            if (SaveUtil.token.isNotNull) {
                /**版本信息请求*/
                payVersion()
                requestData()
                // getData decides between uploading, downloading and the VIP screen.
                getData()
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }

        // Each tab sets the data_format sent in the upload options; the initial value is "jpg".
        findViewById<RadioGroup>(R.id.radio).setOnCheckedChangeListener { group, id ->
            TAG.loge("initView: ++++++++++++$id")
            when (id) {
                R.id.tab1 -> {
                    format = "jpg"
                }
                R.id.tab2 -> {
                    format = "bmp"
                }
                R.id.tab3 -> {
                    format = "jpeg"
                }
                R.id.tab4 -> {
                    format = "png"
                }
                R.id.tab5 -> {
                    format = "wmf"
                }
                R.id.tab6 -> {
                    format = "tif"
                }
                R.id.tab7 -> {
                    format = "emf"
                }
                R.id.tab8 -> {
                    format = "gif"
                }
            }
        }

        findViewById<RadioGroup>(R.id.colourRG).setOnCheckedChangeListener { _, id ->
            TAG.loge("initView: ++++++++++++$id")
            when (id) {
                R.id.colour1 -> {
                    colour = 1
                }
                R.id.colour2 -> {
                    colour = 0
                }
            }
        }

        findViewById<RadioGroup>(R.id.backgroundRG).setOnCheckedChangeListener { _, id ->
            TAG.loge("initView: ++++++++++++$id")
            when (id) {
                R.id.background1 -> {
                    bg = "#FFFFFF"
                }
                R.id.background2 -> {
                    bg = "#000000"
                }
                R.id.background3 -> {
                    // custom colour, read from the input field on upload
                    bg = ""
                }
            }
        }

        // Maps the three choices to data_quality 100, 50 or 10.
        findViewById<RadioGroup>(R.id.qualityRG).setOnCheckedChangeListener { _, id ->
            TAG.loge("initView: ++++++++++++$id")
            when (id) {
                R.id.quality1 -> {
                    quality = 100
                }
                R.id.quality2 -> {
                    quality = 50
                }
                R.id.quality3 -> {
                    quality = 10
                }
            }
        }

    }

    /**
     * Posts the token, a fixed app_id of 353 and the sdkType name, then branches on the parsed
     * FunctionBean status.
     */
    fun getData() {
        val data = JSONObject()
        data.put("token", SaveUtil.token)
        data.put("app_id", 353)
        data.put("name", SaveUtil.sdkType.toString())
        Logger.d("test", "getData++++++++++++ data:$data")
        OkHttpUtils.getInstance().postJson(ApiConfig.function, data.toString(), object :
            OkHttpUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "getData+++++++++++ data:$data")
                val functionBean = Gson().fromJson(data.toString(), FunctionBean::class.java)
                if (functionBean.status == 2) {
                    startActivity(Intent(this@Cad2ImgActivity, VipActivity::class.java))
                } else {
                    // isFile turns false only after a finished conversion. A later tap on download
                    // then skips the upload and fetches the converted file with the stored
                    // fileKey.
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

            // Only logs; no loading dialog has been shown yet on this path.
            override fun onError(msg: String?) {
                Logger.d("test", "getData+++++++++++++ meg:$msg")
            }

        })
    }

    /**
     * Builds the option JSON from the selected fields and starts the upload service with it.
     */
    private fun upload() {
        val file: File = File(fileInfo.filePath)
        val option = JSONObject()
        // After this swap bg holds the typed text, so the field is read again only if background3
        // is reselected and resets bg to empty.
        if (bg == "") {
            bg = findViewById<EditText>(R.id.etContent).editableText.toString().trim()
        }
        option.put("data_format", format)
        option.put("color_type", colour)
        option.put("color_value", bg)
        option.put("data_quality", quality)

        val map = HashMap<String, String>()
        // The service receives handle_type plus the whole option object as one JSON string.
        map["handle_type"] = handleType
        map["option"] = option.toString()
        UploadService.upload(this, file, map)
        // On later uploads the observer from the first call already exists and handles the new
        // result.
        if (isObserving) return
        isObserving = true
        LiveEventBus.get(SdkEventBean::class.java)
            .observe(this) {
                UploadService.stopService(this)
                if (it != null) {
                    // Code 0 means the upload gave a file key and polling starts; any other code
                    // just hides the dialog without a message.
                    if (it.code == 0) {
                        fileKey = it.data.file_key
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
            }
    }

    /**
     * Asks for the conversion state of fileKey and reads only the first entry of the returned data
     * list.
     */
    private fun getPollings() {
        val map = HashMap<String, String>()
        map["handle_type"] = handleType
        map["file_key"] = fileKey
        OkHttpUtils.getInstance().getFileJson(SdkApiConfig.getPollings, map, object :
            OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                val pollingsBean : PollingsBean = Gson().fromJson(data.toString(),PollingsBean::class.java)
                // State 3 is finished, states 1 and 4 trigger an immediate new poll with no delay,
                // and any other state is shown as a failure.
                if (pollingsBean.data[0].state == 3) {
                    // Marks the conversion as done so the next tap on download skips the upload.
                    isFile = false
                    findViewById<Button>(R.id.download).text = "前往下载"
                    hideLoadings()
                    showLoadings("正在下载中")
                    download()
                } else if (pollingsBean.data[0].state == 1 || pollingsBean.data[0].state == 4) {
                    getPollings()
                } else {
                    hideLoadings()
                    showToastFailure("转换失败")
                }
                Logger.d("test", "upload+++++++++++++++++ data:$data")

            }

            // A network error ends the polling loop with the dialog hidden and no toast.
            override fun onError(msg: String?) {
                hideLoadings()
                Logger.d("test", "upload+++++++++++++++++ meg:$msg")
            }
        })
    }

    /**
     * Requests the download record for fileKey, then saves the file it points to.
     */
    private fun download() {
        // Used only in the log line below.
        val path =
            SdkApiConfig.download + "?file_key=" + fileKey + "&handle_type=" + handleType
        val data = JSONObject()
        data.put("handle_type", handleType)
        data.put("file_key", fileKey)
        data.put("token", SaveUtil.token)
        DownloadUtils.getInstance().postJson(ApiConfig.download, data.toString(), object :
            DownloadUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                // 检验会员信息
                SaveUtil.setVipType()
                // The response must parse to a DownloadBean whose data holds oss_name and oss_url.
                val downloadBean = Gson().fromJson(data.toString(), DownloadBean::class.java) ?: return
                TAG.loge("download: ++++++++++++$data")
                TAG.loge("download: ++++++++++++$path")
                // Every converted file is saved in this folder on external storage.
                val destDir = Environment.getExternalStorageDirectory().path + "/tellebex/down/"
                // Rejects names that would resolve outside destDir, such as "../x.png", before
                // anything is written.
                if (!isInsideDir(destDir, downloadBean.data.oss_name)) {
                    hideLoadings()
                    return
                }
                TAG.loge("upload: ++++++++++++${downloadBean.data.oss_url}")
                OkGo.get<File>(downloadBean.data.oss_url).tag(this)
                    .execute(object : FileCallback(destDir, downloadBean.data.oss_name) {
                        override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                            super.onStart(request)
                        }

                        override fun onSuccess(response: Response<File>?) {
                            Logger.d(TAG, "onSuccess: +++++++++++++")
                            // Describes the saved file as FileInfo JSON for the next screen, which
                            // also gets the file type, the remote URL and isPhoto set to true.
                            val intent = Intent(this@Cad2ImgActivity, FileZipActivity::class.java)
                            intent.putExtra(
                                "file", Gson().toJson(
                                    FileUtil.getFileInfoFromFile(
                                        File(
                                            "$destDir${downloadBean.data.oss_name}"
                                        )
                                    )
                                )
                            )
                            val endName = downloadBean.data.oss_name
                            // Takes the text after the last dot, so "out.tar.zip" gives "zip".
                            val filetype :String = endName.substringAfterLast(".")
                            intent.putExtra("type",filetype)
                            intent.putExtra("path", downloadBean.data.oss_url)
                            intent.putExtra("isPhoto", true)
                            startActivity(intent)
                            // Closes this screen so back navigation skips the finished conversion.
                            finish()
                        }

                        // A failed file transfer only hides the dialog; isFile stays false, so a
                        // retry skips straight to download.
                        override fun onError(response: Response<File>) {
                            Logger.d(TAG, "onError: +++++++++++++")
                            hideLoadings()
                        }

                        override fun downloadProgress(progress: Progress) {
                            Logger.d(TAG, "downloadProgress: +++++++++++++$progress")
                        }
                    })


            }

            override fun onError(msg: String?) {
                hideLoadings()
                Logger.d("test", "支付数据 meg:$msg")
            }

        })
    }

    /**
     * Canonical paths resolve ".." and links first: dir "/sdcard/tellebex/down/" with name
     * "../a.png" gives "/sdcard/tellebex/a.png", which lacks the base prefix, so the result is
     * false. An empty name resolves to the base itself and also fails, because the base path plus
     * separator is longer.
     */
    private fun isInsideDir(dir: String, name: String): Boolean {
        val base = File(dir).canonicalFile
        val target = File(base, name).canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    /**
     * Nothing to load here; all setup happens in initView.
     */
    override fun initData() {
    }

    override fun start() {
    }

    /**
     * Layout that holds every view looked up in initView and upload.
     */
    override fun layoutId() = R.layout.activity_cad_img
}
