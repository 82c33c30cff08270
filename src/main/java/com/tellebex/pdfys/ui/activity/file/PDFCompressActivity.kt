/*
 * Lets a signed-in user compress one file through a remote service, then downloads the result and
 * opens it in FileZipActivity. A tap on the download button calls getData, which checks the user's
 * entitlement and then either uploads the file (first pass) or downloads the result (after
 * conversion). The upload result arrives as an SdkEventBean on LiveEventBus and supplies fileKey.
 * getPollings then re-queries until the server reports state 3, which triggers download. The steps
 * share state through the fields fileKey, isFile, num and handleType, so each step depends on
 * values the earlier one stored.
 */
package com.tellebex.pdfys.ui.activity.file

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Environment
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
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
import com.tellebex.pdfys.utils.isNotNull
import com.tellebex.pdfys.utils.click
import org.json.JSONObject
import java.io.File

class PDFCompressActivity : BasePayActivity() {
    /**
     * Raw JSON of a FileInfo taken from the "file" intent extra and parsed in initView.
     */
    private var fileJson: String? = null
    /**
     * Starts true, but initView overwrites it with the "isPhoto" extra, which defaults to false.
     */
    private var isPhoto = true
    private lateinit var fileInfo: FileInfo
    /**
     * Replaced in initView by SaveUtil.sdkHandleType and sent as handle_type by upload, polling
     * and download alike.
     */
    private var handleType = "pdf2cad"
    /**
     * Empty until an upload event with code 0 arrives, so polling and download only make sense
     * after that.
     */
    private var fileKey = ""
    /**
     * Compression quality sent as data_quality. It stays 70 until the user moves the seek bar.
     */
    private var num = 70
    /**
     * True until polling reports state 3. After that getData routes to download instead of
     * uploading again.
     */
    private var isFile = true
    /**
     * Ensures the LiveEventBus observer is registered once. A second registration would run the
     * upload handler twice for each event.
     */
    private var isObserving = false

    override fun initData() {

    }

    override fun initView() {
        setTop(SaveUtil.sdkType.toString())
        intent?.let {
            fileJson = it.getStringExtra("file")
            isPhoto = it.getBooleanExtra("isPhoto", false)
            // fileInfo is lateinit and is only assigned here, so upload depends on this having
            // run.
            fileInfo = Gson().fromJson(fileJson, FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text =
                FileUtil.FormetFileSize(fileInfo.fileSize)
            // Photos show a thumbnail of the file itself, with R.drawable.image on error. Other
            // files show a generic icon for their type.
            if (isPhoto) {
                Glide.with(this)
                    .load(fileInfo.filePath)
                    .error(R.drawable.image) //设置错误图片
                    .into(findViewById<ImageView>(R.id.file_icon))
            } else {
                Glide.with(this)
                    .load(FileUtil.getFileTypeImageId(this, fileInfo.filePath))
                    .fitCenter()
                    .into(findViewById<ImageView>(R.id.file_icon))
            }

        }
        handleType = SaveUtil.sdkHandleType.toString()
        findViewById<Button>(R.id.download).click {
            // Without a token the user is sent to login. With one, getData's callback decides
            // whether to upload or download.
            if (SaveUtil.token.isNotNull) {
                payVersion()
                requestData()
                getData()
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }
        findViewById<SeekBar>(R.id.seekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                override fun onProgressChanged(
                    seekBar: SeekBar, progress: Int, fromUser: Boolean,
                ) {
                    "$progress/${seekBar.max}".also { it }
                    // Dragging to 45, for example, shows "45%" and makes the next upload send
                    // data_quality 45.
                    num = progress
                    findViewById<TextView>(R.id.seekTv).text = progress.toString() + "%"
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {

                }
            })
    }

    /**
     * Posts token, app_id and name to the function endpoint. A status of 2 opens VipActivity and
     * stops. Any other status continues with upload or download depending on isFile.
     */
    fun getData() {
        val data = JSONObject()
        data.put("token", SaveUtil.token)
        data.put("app_id", 353)
        data.put("name", SaveUtil.sdkType.toString())
        Logger.d("test", "getData++++++++++++ data:$data")
        OkHttpUtils.getInstance().postJson(ApiConfig.function, data.toString(),
            object : OkHttpUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "getData+++++++++++ data:$data")
                    val bean = Gson().fromJson(
                        data.toString(),
                        FunctionBean::class.java
                    )
                    if (bean.status == 2) {
                        startActivity(Intent(this@PDFCompressActivity, VipActivity::class.java))
                        return
                    }
                    if (isFile) {
                        showLoadings("正在上传中")
                        upload()
                    } else {
                        // The previous loading message is hidden first, so only the download
                        // message remains.
                        hideLoadings()
                        showLoadings("正在下载中")
                        download()
                    }
                }

                override fun onError(msg: String?) {
                    Logger.d("test", "getData+++++++++++++ meg:$msg")
                }
            })
    }

    /**
     * Sends the file, handle_type and the quality option through UploadService. The outcome
     * arrives later on LiveEventBus rather than as a return value.
     */
    private fun upload() {
        val filePath = fileInfo.filePath
        val file = File(filePath)
        val option = JSONObject()
        option.put("data_quality", num)
        val data = HashMap<String, String>()
        data["handle_type"] = handleType
        data["option"] = option.toString()
        Logger.d("test", "upload+++++++++++++++++ ${fileInfo.filePath}")
        Logger.d("test", "upload+++++++++++++++++ data:$data")
        UploadService.upload(this, file, data)
        // Later uploads only restart the service and rely on the observer already registered.
        if (isObserving) return
        isObserving = true
        LiveEventBus.get(SdkEventBean::class.java).observe(this) {
            // The service is stopped as soon as any event arrives, whether it reports success or
            // failure.
            UploadService.stopService(this)
            if (it != null) {
                // Code 0 means the server accepted the file and returned its key. Other codes only
                // hide the loading message.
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
     * Reads only the first entry of the polling response. For states 1 and 4 it calls itself again
     * as soon as each answer arrives.
     */
    private fun getPollings() {
        val data = HashMap<String, String>()
        data["handle_type"] = handleType
        data["file_key"] = fileKey
        OkHttpUtils.getInstance().getFileJson(SdkApiConfig.getPollings, data,
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    val bean = Gson().fromJson(data.toString(), PollingsBean::class.java)
                    // state 3: ready to download; 1 or 4: poll again; anything else: failed
                    if (bean.data[0].state == 3) {
                        // A later tap on the button now skips the upload, and the label changes to
                        // match.
                        isFile = false
                        findViewById<Button>(R.id.download).setText("前往下载")
                        hideLoadings()
                        showLoadings("正在下载中")
                        download()
                    } else if (bean.data[0].state == 1 || bean.data[0]
                            .state == 4
                    ) {
                        getPollings()
                    } else {
                        hideLoadings()
                        showToastFailure("转换失败")
                    }
                    Logger.d("test", "upload+++++++++++++++++ data:$data")
                }

                override fun onError(msg: String?) {
                    hideLoadings()
                    Logger.d("test", "upload+++++++++++++++++ meg:$msg")
                }
            })
    }

    @SuppressLint("SetTextI18n")
    private fun download() {
        val data = JSONObject()
        data.put("handle_type", handleType)
        data.put("file_key", fileKey)
        data.put("token", SaveUtil.token)
        DownloadUtils.getInstance().postJson(ApiConfig.download, data.toString(),
            object : DownloadUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    val bean = Gson().fromJson(data.toString(), DownloadBean::class.java)
                    if (bean == null) return
                    SaveUtil.setVipType()
                    // Ends with "/", so path + oss below forms the file path directly.
                    val path = Environment.getExternalStorageDirectory().path +
                            "/tellebex/down/"
                    val url = bean.data.oss_url
                    val oss = bean.data.oss_name
                    // The server-supplied name is checked before it is used as a file name. If it
                    // would land outside the download folder, the download is abandoned.
                    if (!isInsideFolder(path, oss)) {
                        hideLoadings()
                        showToastFailure("下载失败")
                        return
                    }
                    OkGo.get<File>(url).tag(this)
                        .execute(object : FileCallback(path,oss) {

                            override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                                super.onStart(request)
                                Logger.d(TAG, "onStart: +++++++++++++")
                            }
                            override fun onSuccess(response: Response<File>?) {
                                Logger.d(TAG, "onSuccess: +++++++++++++")
                                val intent = Intent(
                                    this@PDFCompressActivity,FileZipActivity::class.java)
                                // FileZipActivity receives a FileInfo rebuilt from the saved local
                                // file.
                                intent.putExtra("file",Gson().toJson(
                                    FileUtil.getFileInfoFromFile(File(path+oss))))
                                // Passes the text after the last dot, so "report.tar.gz" gives
                                // "gz".
                                intent.putExtra("type",oss.substringAfterLast("."))
                                // Unlike the "file" extra, this is the remote URL, not the local
                                // path.
                                intent.putExtra("path",bean.data.oss_url)
                                intent.putExtra("isPhoto",false)
                                startActivity(intent)
                                // Finishing here means Back from FileZipActivity skips this
                                // screen.
                                finish()
                            }

                            // A failed fetch only hides the loading message and logs.
                            override fun onError(response: Response<File>) {
                                hideLoadings()
                                Logger.d(TAG, "onError: +++++++++++++")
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
     * Accepts a name only if it resolves to a path strictly below base after "..", "." and
     * symlinks are resolved. Appending the separator stops a sibling such as "/tellebex/down2"
     * matching "/tellebex/down", and a name that resolves to base itself is rejected.
     */
    private fun isInsideFolder(base: String, name: String): Boolean {
        val baseDir = File(base).canonicalFile
        val target = File(baseDir, name).canonicalFile
        // For example, with base /s/tellebex/down, the name "out.pdf" gives
        // /s/tellebex/down/out.pdf and passes, while "../out.pdf" gives /s/tellebex/out.pdf and
        // fails.
        return target.path.startsWith(baseDir.path + File.separator)
    }

    override fun layoutId(): Int {
        return R.layout.activity_file_compress
    }

    override fun start() {

    }
}
