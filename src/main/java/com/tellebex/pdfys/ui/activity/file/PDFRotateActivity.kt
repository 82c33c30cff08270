/*
 * Lets a signed-in user pick a rotation angle for a chosen file, sends the file to a remote
 * conversion service and downloads the result. The button first asks the function endpoint through
 * getData whether the user may go on. It then either uploads through UploadService or, once a
 * conversion has finished, goes straight to download. The upload result arrives as an SdkEventBean
 * on LiveEventBus, and its file key drives getPollings until the job reports state 3. After that,
 * download asks the server for a storage URL and OkGo saves the file under external storage. The
 * fields fileKey, num, handleType and isFile carry state between these steps, and a saved file
 * opens FileZipActivity and closes this screen.
 */
package com.tellebex.pdfys.ui.activity.file

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Environment
import android.util.Log
import android.widget.Button
import android.widget.ImageView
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
import com.tellebex.pdfys.utils.DownloadUtils
import com.tellebex.pdfys.utils.FileUtil
import com.tellebex.pdfys.utils.Logger
import com.tellebex.pdfys.utils.OkHttpUtils
import com.tellebex.pdfys.utils.SaveUtil
import com.tellebex.pdfys.utils.click
import com.tellebex.pdfys.utils.isNotNull
import java.io.File
import org.json.JSONObject

class PDFRotateActivity : BasePayActivity() {
    /**
     * Raw JSON of the "file" intent extra, kept only so it can be parsed into fileInfo.
     */
    private var fileJson: String? = null
    /**
     * Assigned only in initView from the "file" extra; upload reads its path, so the screen needs
     * that extra before the button is used.
     */
    private lateinit var fileInfo: FileInfo
    /**
     * Chooses between showing the file itself and a generic type icon; false when the extra is
     * absent.
     */
    private var isPhoto = true
    /**
     * The initializer value is replaced in initView by SaveUtil.sdkHandleType and is then sent
     * with the upload, every poll and the download request.
     */
    private var handleType = "pdf2cad"
    /**
     * Empty until an upload event with code 0 stores the server's key; polling and download both
     * send it.
     */
    private var fileKey = ""
    /**
     * Rotation in degrees, sent as data_format in the upload option; stays 90 until another tab is
     * checked.
     */
    private var num = 90
    /**
     * True until polling reports state 3; after that getData skips the upload and downloads with
     * the stored fileKey.
     */
    private var isFile = true
    /**
     * Set on the first upload so the LiveEventBus observer is registered once for the activity's
     * lifetime.
     */
    private var isObserving = false
    override fun layoutId(): Int {
        return R.layout.activity_file_rotate
    }


    override fun initView() {
        setTop(SaveUtil.sdkType.toString())
        if (intent != null) {
            fileJson = intent.getStringExtra("file")
            isPhoto = intent.getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson(fileJson, FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text =
                FileUtil.FormetFileSize(fileInfo.fileSize)
            // A photo is loaded from its own path, with a fallback drawable on error; other files
            // get an icon picked from the path's type.
            if (isPhoto) {
                Glide.with(this)
                    .load(fileInfo.filePath)
                    .error(R.drawable.image)
                    .into(findViewById<ImageView>(R.id.file_icon))
            } else {
                Glide.with(this)
                    .load(FileUtil.getFileTypeImageId(this, fileInfo.filePath))
                    .fitCenter()
                    .into(findViewById<ImageView>(R.id.file_icon))
            }
        }
        // Read after the intent has been parsed; it holds the conversion type used by all later
        // requests.
        handleType = SaveUtil.sdkHandleType.toString()
        if (intent != null) {
            fileJson = intent.getStringExtra("file")
            isPhoto = intent.getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson(fileJson, FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text =
                FileUtil.FormetFileSize(fileInfo.fileSize)
            if (isPhoto) {
                Glide.with(this)
                    .load(fileInfo.filePath)
                    .error(R.drawable.image)
                    .into(findViewById<ImageView>(R.id.file_icon))
            } else {
                Glide.with(this)
                    .load(FileUtil.getFileTypeImageId(this, fileInfo.filePath))
                    .fitCenter()
                    .into(findViewById<ImageView>(R.id.file_icon))
            }
        }
        handleType = SaveUtil.sdkHandleType.toString()
        findViewById<Button>(R.id.download)
            .click {
                // Without a token nothing is sent and the login screen opens instead.
                if (SaveUtil.token.isNotNull) {
                    payVersion()
                    requestData()
                    // getData runs last and decides between the upload and download paths.
                    getData()
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }
        findViewById<RadioGroup>(R.id.radio)
            .setOnCheckedChangeListener { radioGroup, i ->
                val count = radioGroup.childCount
                // The loop only finds the child whose id equals the checked id i; the when then
                // maps it, so checking tab2 sets num to 270, and any other id leaves num
                // unchanged.
                if (count > 0) {
                    for (index in 0 until count) {
                        if (radioGroup.getChildAt(index).id == i) {
                            Log.i(TAG, "initView: ++++++++++++$i")
                            // rotation angle chosen by the checked tab
                            when(i){
                                R.id.tab1 ->num = 90
                                R.id.tab2 ->num = 270
                                R.id.tab3 ->num = 180
                            }
                        }
                    }
                }
            }
    }

    fun getData() {
        // The body carries the token, a fixed app id and the sdkType name that also titles the
        // screen.
        var data = JSONObject()
        data.put("token", SaveUtil.token)
        data.put("app_id", 353)
        data.put("name", SaveUtil.sdkType.toString())
        Logger.d("test", "getData++++++++++++ data:$data")
        OkHttpUtils.getInstance().postJson(
            ApiConfig.function,
            data.toString(),
            object : OkHttpUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "getData+++++++++++ data:$data")
                    val entity = Gson().fromJson(data.toString(), FunctionBean::class.java)
                    // Status 2 opens VipActivity and nothing is uploaded; any other status lets
                    // the job go on.
                    if (entity.status == 2) {
                        startActivity(Intent(this@PDFRotateActivity, VipActivity::class.java))
                    } else {
                        // isFile is still true on the first press, so the file is uploaded; after
                        // a finished conversion it is false and only the download is repeated.
                        if (isFile) {
                            showLoadings("正在上传中")
                            upload()
                        } else {
                            download()
                        }
                    }
                }

                override fun onError(meg: String?) {
                    Logger.d("test", "getData+++++++++++++ meg:$meg")
                }
            })
    }

    private fun upload() {
        val path = fileInfo.filePath
        val file = File(path)
        val option = JSONObject()
        // With tab2 checked, option becomes {"data_format":270}; it travels as a JSON string
        // inside the form map next to handle_type.
        option.put("data_format", num)
        val map = HashMap<String, String>()
        map["handle_type"] = handleType
        map["option"] = option.toString()
        Logger.d("test", "upload+++++++++++++++++ ${fileInfo.filePath}")
        Logger.d("test", "upload+++++++++++++++++ data:$map")
        Logger.d("test", "upload+++++++++++++++++ data:$option")
        // The first call registers the one observer on the shared SdkEventBean channel. It is bound
        // to this activity's lifecycle and is removed when the activity is destroyed.
        UploadService.upload(this, file, map)
        // Later presses still start an upload; the guard only stops a second observer, which would
        // make each event start getPollings twice.
        if (isObserving) return
        isObserving = true
        LiveEventBus.get(SdkEventBean::class.java)
            .observe(this, androidx.lifecycle.Observer {
                // The service is stopped for every event, whether it succeeded or failed.
                UploadService.stopService(this)
                if (it != null) {
                    // Code 0 stores the key and swaps the upload message for the conversion
                    // message; any other code only hides the loading message, with no toast.
                    if (it.code == 0) {
                        this.fileKey = it.data.file_key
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

    private fun getPollings() {
        val map = HashMap<String, String>()
        map["handle_type"] = handleType
        map["file_key"] = this.fileKey
        OkHttpUtils.getInstance().getFileJson(
            SdkApiConfig.getPollings,
            map,
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    val entity = Gson().fromJson(data.toString(), PollingsBean::class.java)
                    Log.i(TAG, "onSuccess: +++++++++++++$data")
                    // Only the first entry of data is checked. State 3 ends polling, states 1 and
                    // 4 send another request at once with no delay, and any other state, such as
                    // 2, shows the failure toast.
                    if (entity.data[0].state == 3) {
                        // Once cleared, a later press of the relabelled button goes straight to
                        // download with the same fileKey.
                        isFile = false
                        findViewById<Button>(R.id.download).text = "前往下载"
                        hideLoadings()
                        showLoadings("正在下载中")
                        download()
                    } else if (entity.data[0].state == 1 || entity.data[0].state == 4) {
                        getPollings()
                    } else {
                        hideLoadings()
                        showToastFailure("转换失败")
                    }
                    Logger.d("test", "upload+++++++++++++++++ data:$data")
                }

                // A network error hides the loading message and ends the polling chain, because no
                // further request is made.
                override fun onError(meg: String?) {
                    hideLoadings()
                    Logger.d("test", "upload+++++++++++++++++ meg:$meg")
                }
            })
    }

    private fun download() {
        val url =
            "${SdkApiConfig.download}?file_key=${fileKey}&handle_type=${handleType}"
        // handle_type and file_key must match the ones used while polling, and the token ties the
        // download to the signed-in user.
        val data = JSONObject()
        data.put("handle_type", handleType)
        data.put("file_key", fileKey)
        data.put("token", SaveUtil.token)
        DownloadUtils.getInstance().postJson(
            ApiConfig.download,
            data.toString(),
            object : DownloadUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    // This runs on every successful reply, before the body is parsed and even when
                    // the entity turns out to be null.
                    SaveUtil.setVipType()
                    val entity = Gson().fromJson(data.toString(), DownloadBean::class.java)
                    if (entity == null) {
                        return
                    }
                    Log.i(TAG, "upload: ++++++++++++$data")
                    Log.i(TAG, "upload: ++++++++++++$url")
                    // The file is saved as destDir plus oss_name, and the same path is rebuilt in
                    // onSuccess to describe it.
                    val destDir = Environment.getExternalStorageDirectory().path + "/tellebex/down/"
                    Log.i(TAG, "upload: ++++++++++++${entity.data.oss_url}")
                    OkGo.get<File>(entity.data.oss_url)
                        .tag(this)
                        .execute(object : FileCallback(destDir, entity.data.oss_name) {
                            override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                                super.onStart(request)
                            }

                            // A FileInfo built from the saved file is passed on together with the
                            // extension and the remote URL, and finish removes this screen from
                            // the back stack.
                            override fun onSuccess(response: Response<File>?) {
                                Logger.d(TAG, "onSuccess: +++++++++++++")
                                val intent = Intent(this@PDFRotateActivity, FileZipActivity::class.java)
                                intent.putExtra(
                                    "file",
                                    Gson().toJson(
                                        FileUtil.getFileInfoFromFile(
                                            File(destDir + entity.data.oss_name)
                                        )
                                    )
                                )
                                // Text after the last dot, so "scan.pdf" and "a.b.pdf" both give
                                // "pdf".
                                intent.putExtra("type",entity.data.oss_name.substringAfterLast("."))
                                intent.putExtra("path",entity.data.oss_url)
                                intent.putExtra("isPhoto",false)
                                startActivity(intent)
                                finish()
                            }

                            // Only the loading message is cleared; isFile stays false, so pressing
                            // the button again retries the download without uploading.
                            override fun onError(response: Response<File>) {
                                Logger.d(TAG, "onError: +++++++++++++")
                                hideLoadings()
                            }

                            override fun downloadProgress(progress: Progress) {
                                Logger.d(TAG, "downloadProgress: +++++++++++++$progress")
                            }
                        })
                }

                override fun onError(meg: String?) {
                    hideLoadings()
                    Logger.d("test", "支付数据 meg:$meg")
                }
            })

    }


    /**
     * Left empty because all setup happens in initView.
     */
    override fun initData() {
    }

    override fun start() {
    }
}
