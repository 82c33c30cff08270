/*
 * Shows a selected file and, on the download button, runs the remote conversion for it, then saves
 * the result and opens FileZipActivity. getData checks the user's function status first; then
 * upload sends the file through UploadService, and a LiveEventBus SdkEventBean reply supplies
 * fileKey. getPollings queries that key until the job ends, and download fetches the result's
 * storage address and saves it with OkGo. The fields fileKey, isFile, handleType and isObserving
 * carry state between these steps, so polling and downloading only work after an upload has stored
 * a key.
 */
package com.tellebex.pdfys.ui.activity.file

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Environment
import android.util.Log
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.FileCallback
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import com.lzy.okgo.request.base.Request
import com.tellebex.pdfys.R
import com.tellebex.pdfys.Bean.DownloadBean
import com.tellebex.pdfys.Bean.FileInfo
import com.tellebex.pdfys.Bean.FunctionBean
import com.tellebex.pdfys.Bean.PollingsBean
import com.tellebex.pdfys.Event.SdkEventBean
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
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONObject
import java.io.File

/**
 * 文件压缩结果
 */
class VideoCompressActivity : BasePayActivity() {
    /**
     * 选择的文件
     */
    private var fileJson: String? = null

    /**
     * Parsed in initView from the "file" extra's JSON; upload reads its filePath, and the header
     * views show its name and size.
     */
    private lateinit var fileInfo: FileInfo
    /**
     * Decides the header icon: true loads the file itself as an image, false loads the icon
     * FileUtil picks for the file's type. initView overwrites it, with false when the extra is
     * missing.
     */
    private var isPhoto = true

    /**
     * 转换类型
     */
    private var handleType = "pdf2cad"

    /**
     * 文件的唯一标识
     */
    private var fileKey = ""

    /**
     * 文件状态
     */
    private var isFile = true
    /**
     * Set by the first upload so that later uploads from repeated button presses do not add a
     * second event observer.
     */
    private var isObserving = false
    override fun layoutId() = R.layout.activity_video_compress

    override fun initView() {
        setTop(SaveUtil.sdkType.toString())
        intent?.apply {
            fileJson = getStringExtra("file")
            isPhoto = getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson(fileJson, FileInfo::class.java)

            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text = FileUtil.FormetFileSize(fileInfo.fileSize)
            if (isPhoto) {
                Glide.with(this@VideoCompressActivity)
                    .load(fileInfo.filePath)
                    .error(R.drawable.image)
                    .into(findViewById<ImageView>(R.id.file_icon))
            } else {
                Glide.with(this@VideoCompressActivity)
                    .load(FileUtil.getFileTypeImageId(this@VideoCompressActivity, fileInfo.filePath))
                    .fitCenter()
                    .into(findViewById<ImageView>(R.id.file_icon))
            }
        }


        // Replaces the "pdf2cad" default with the stored SDK handle type. The same value is sent
        // with the upload, the polling query and the download request, so all three refer to one
        // conversion.
        handleType = SaveUtil.sdkHandleType.toString()
        findViewById<Button>(R.id.download).click {
            // With a token, each press runs payVersion, requestData and getData in that order.
            // Without one, only the login screen opens and nothing is sent.
            if (SaveUtil.token.isNotNull) {
                payVersion()
                requestData()
                getData()
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }
    }

    /**
     * Posts the token, app id 353 and the sdkType name to the function endpoint, and branches on
     * the reply. Status 2 opens VipActivity. Any other status uploads while isFile is still true,
     * or downloads once a finished poll has set it to false. So a second press after a completed
     * conversion skips straight to download.
     */
    fun getData() {
        val data = JSONObject()
        data.put("token", SaveUtil.token)
        data.put("app_id", 353)
        data.put("name", SaveUtil.sdkType.toString())
        Logger.d("test", "getData++++++++++++ data:$data")
        OkHttpUtils.getInstance().postJson(ApiConfig.function,
            data.toString(),
            object : OkHttpUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "getData+++++++++++ data:$data")
                    with(Gson().fromJson(data.toString(), FunctionBean::class.java)) {
                        if (status == 2) {
                            startActivity(Intent(this@VideoCompressActivity, VipActivity::class.java))
                        } else {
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
                }

                // A failed status request is only logged, so no loading dialog is shown or hidden
                // on this path.
                override fun onError(meg: String?) {
                    Logger.d("test", "getData+++++++++++++ meg:$meg")
                }

            })
    }

    /**
     * 上传文件
     */
    private fun upload() {
        val filePath = fileInfo.filePath
        val file = File(filePath)
        val option = JSONObject()
        // Asks for mp4 output; the option object is sent as a JSON string under the "option" key,
        // next to handle_type.
        option.put("data_format", "mp4")
        UploadService.upload(this, file, hashMapOf("handle_type" to handleType, "option" to option.toString()))

        if (isObserving) return
        isObserving = true
        // The first upload call adds the one observer. It is tied to this activity's lifecycle,
        // and the upload service is stopped on any result, successful or not.
        LiveEventBus.get(SdkEventBean::class.java).observe(this) {
            UploadService.stopService(this)
            if (it != null) {
                // Code 0 carries the file_key, which must be stored before getPollings runs, since
                // the polling query sends fileKey.
                if (it.code == 0) {
                    fileKey = it.data.file_key
                    hideLoadings()
                    showLoadings("正在转换中")
                    getPollings()
                } else {
                    // A non-zero code closes the dialog without a message, and the flow stops
                    // until the button is pressed again.
                    hideLoadings()
                }
            } else {
                hideLoadings()
                showToastFailure("上传失败")
            }

        }
    }

    /**
     * 获取文件状态
     */
    private fun getPollings() {


        // Sends a GET with handle_type and file_key. Only the first entry of the reply's data list
        // is checked.
        OkHttpUtils.getInstance().getFileJson(SdkApiConfig.getPollings,
            hashMapOf("handle_type" to handleType, "file_key" to fileKey),
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    val bean = Gson().fromJson(data.toString(), PollingsBean::class.java)
                    Log.d(TAG, "onSuccess: +++++++++++++$data")
                    // State 3 means finished and goes on to download. States 1 and 4 start a new
                    // query straight from this callback, with no pause, and the cycle repeats
                    // until another state comes back. Any other state ends with a failure toast.
                    if (bean.data[0].state == 3) {
                        // Marks the conversion as done and relabels the button, so a later press
                        // runs download instead of uploading again.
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

                // A network error ends the polling loop with the dialog closed and no retry.
                override fun onError(meg: String?) {
                    hideLoadings()
                    Logger.d("test", "upload+++++++++++++++++ meg:$meg")

                }

            })
    }

    /**
     * 获取下载地址并下载转换后的文件
     */
    private fun download() {
        var url = "${SdkApiConfig.download}?file_key=$fileKey&handle_type=$handleType"
        val data = JSONObject()
        data.put("handle_type", handleType)
        data.put("file_key", fileKey)
        data.put("token", SaveUtil.token)
        Logger.d("test", "download+++++++++++++++++ $data")
        // Posts handle_type, file_key and token to the download endpoint. The reply's oss_url is
        // the remote file, and oss_name is the name to save it under.
        DownloadUtils.getInstance().postJson(ApiConfig.download,
            data.toString(),
            object : DownloadUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    // If the reply parses to null, the method returns here without starting a
                    // transfer.
                    val bean = Gson().fromJson(data.toString(), DownloadBean::class.java) ?: return
                    SaveUtil.setVipType()
                    Log.d(TAG, "download: ++++++++++++$data")
                    Log.d(TAG, "download: ++++++++++++$url")

                    // The folder path ends in a slash because onSuccess rebuilds the saved file's
                    // path by adding oss_name directly to it.
                    val mVideoPath = Environment.getExternalStorageDirectory().path + "/tellebex/down/"

                    Log.d(TAG, "upload: ++++++++++++${bean.data.oss_url}")
                    // The tag is the enclosing DownloadUtils callback object, and FileCallback
                    // writes the body to mVideoPath under oss_name.
                    OkGo.get<File>(bean.data.oss_url).tag(this).execute(object : FileCallback(
                        mVideoPath, bean.data.oss_name
                    ) {
                        override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                            super.onStart(request)
                            Logger.d(TAG, "onStart: +++++++++++++")
                            hideLoadings()
                            showLoadings("正在下载中")
                        }

                        override fun onSuccess(response: Response<File>?) {
                            Logger.d(TAG, "onSuccess: +++++++++++++")
                            // The target gets a FileInfo read from the saved local file. finish
                            // then removes this screen, so going back does not return to it.
                            startActivity(Intent(this@VideoCompressActivity, FileZipActivity::class.java).apply {
                                putExtra(
                                    "file",
                                    Gson().toJson(FileUtil.getFileInfoFromFile(File(mVideoPath + bean.data.oss_name)))
                                )
                                // The text after the last dot is passed as the type, so
                                // "clip.small.mp4" gives "mp4".
                                putExtra("type", bean.data.oss_name.substringAfterLast("."))
                                // This is the remote address, not the local path, which travels
                                // inside the "file" extra.
                                putExtra("path", bean.data.oss_url)
                                putExtra("isPhoto", false)
                            })
                            finish()
                        }

                        // A failed file transfer only closes the dialog, and isFile stays false,
                        // so pressing the button again retries the download.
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
     * Both base hooks are empty here, since initView does all the setup.
     */
    override fun initData() {

    }

    override fun start() {

    }


}
