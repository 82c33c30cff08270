/*
 * Shows a file passed in as JSON and, when the download button is pressed, sends it through a
 * server-side conversion and fetches the result. On a click, getData checks the function status
 * and then either uploads or downloads. upload hands the file to UploadService and learns the
 * outcome from a LiveEventBus event, which supplies fileKey. getPollings then repeats until the
 * conversion state settles, and download asks for the result URL, saves the file with OkGo and
 * opens FileZipActivity. handleType, fileKey and isFile are shared across these steps, so upload
 * must set fileKey before getPollings or download read it.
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
import java.io.File
import java.util.HashMap
import org.json.JSONObject

class PDFImgActivity : BasePayActivity() {
    /**
     * Set in initView from the "file" intent extra, so reading it before initView has run throws.
     */
    private lateinit var fileInfo: FileInfo
    private var fileJson: String? = null
    private var isPhoto = true
    override fun start() {

    }

    override fun initView() {
        SaveUtil.run {
            setTop(sdkType.toString())
            intent?.run {
                fileJson = getStringExtra("file")
                // A missing extra gives false here, even though the field itself starts as true.
                isPhoto = getBooleanExtra("isPhoto", false)
                fileInfo = Gson().fromJson(fileJson, FileInfo::class.java)
                findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
                findViewById<TextView>(R.id.file_size).text = FileUtil.FormetFileSize(fileInfo.fileSize)
                // Photos load the file itself and fall back to R.drawable.image on error; other
                // files show an icon chosen from their path.
                if (isPhoto) {
                    Glide.with(this@PDFImgActivity)
                        .load(fileInfo.filePath)
                        .error(R.drawable.image)
                        .into(findViewById<ImageView>(R.id.file_icon))
                } else {
                    Glide.with(this@PDFImgActivity).load(FileUtil.getFileTypeImageId(this@PDFImgActivity, fileInfo.filePath)).fitCenter()
                        .into(findViewById<ImageView>(R.id.file_icon))
                }

            }
            // Replaces the "pdf2cad" default with the SDK handle type from SaveUtil, so every
            // later request uses this value.
            handleType = sdkHandleType.toString()
            findViewById<Button>(R.id.download).click {
                // Without a token the user is sent to LoginActivity and nothing else runs; with
                // one, all three requests start on each click.
                if (SaveUtil.token.isNotNull) {
                    payVersion()
                    requestData()
                    getData()
                } else {
                    startActivity(Intent(this@PDFImgActivity, LoginActivity::class.java))
                }
            }
        }


    }

    /**
     * Stays true until polling reports a finished conversion; after that a click skips upload and
     * downloads again with the existing fileKey.
     */
    private var isFile = true
    /**
     * Ensures only one LiveEventBus observer is registered per activity; without it each upload
     * would add another observer, and every upload result would be handled several times.
     */
    private var isObserving = false
    private var handleType = "pdf2cad"
    private var fileKey = ""
    fun getData() {
        val data = JSONObject()
        data.put("token", SaveUtil.token)
        data.put("app_id", 353)
        data.put("name", SaveUtil.sdkType.toString())
        // the token is left out of the log
        Logger.d("test", "getData++++++++++++ data:" + JSONObject(data.toString()).apply { remove("token") })
        OkHttpUtils.getInstance().postJson(ApiConfig.function, data.toString(), object : OkHttpUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "getData+++++++++++ data:$data")
                // Status 2 opens VipActivity instead of converting; any other status carries on
                // with upload or download depending on isFile.
                if (Gson().fromJson(data.toString(), FunctionBean::class.java).status == 2) {
                    startActivity(Intent(this@PDFImgActivity, VipActivity::class.java))
                } else {
                    if (isFile) {
                        showLoadings("正在上传中")
                        upload()
                    } else
                        download()
                }
            }

            override fun onError(meg: String?) {
                Logger.d("test", "getData+++++++++++++ meg:$meg")
            }
        })
    }

    private fun upload() {
        val file = File(fileInfo.filePath)
        Logger.d("test", "upload+++++++++++++++++ data:" + fileInfo.filePath)
        val option1 = JSONObject()
        option1.put("data_format", "jpg")
        val data = HashMap<String, String>()
        data["handle_type"] = handleType
        data["option"] = option1.toString()
        Logger.d("test", "upload+++++++++++++++++ data:" + file.name)
        Logger.d("test", "upload+++++++++++++++++ data:$data")
        Logger.d("test", "upload+++++++++++++++++ data:$option1")
        // The upload runs in UploadService, and its result comes back through the event bus below
        // rather than through a callback.
        UploadService.upload(this@PDFImgActivity, file, data)

        if (isObserving) return
        isObserving = true
        // The observer is bound to this activity's lifecycle, and it handles the results of later
        // uploads as well because it is registered only once.
        LiveEventBus.get(SdkEventBean::class.java).observe(this) {
            // The service is stopped on every event, whether the upload succeeded or failed.
            UploadService.stopService(this)
            if (it != null) {
                // Code 0 stores the file_key for polling and download; a non-zero code only closes
                // the loading dialog, while a null event also shows a failure toast.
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

    private fun getPollings() {
        val data = HashMap<String, String>()
        data["handle_type"] = handleType
        data["file_key"] = fileKey
        OkHttpUtils.getInstance().getFileJson(SdkApiConfig.getPollings, data, object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                val pollingsBean =
                    Gson().fromJson(data.toString(), PollingsBean::class.java)
                // state 3: converted, 1 or 4: still converting, anything else: failed
                if (pollingsBean.data[0].state == 3) {
                    // Marks the conversion as done, so later clicks go straight to download.
                    isFile = false
                    findViewById<Button>(R.id.download).text = "前往下载"
                    hideLoadings()
                    showLoadings("正在下载中")
                    download()
                } else if (pollingsBean.data[0].state == 1 || pollingsBean.data[0].state == 4) {
                    // Polls again at once with no delay, and keeps going until the state leaves 1
                    // and 4 or a request fails.
                    getPollings()
                } else {
                    hideLoadings()
                    showToastFailure("转换失败")
                }
                Logger.d("test", "upload+++++++++++++++++ data:$data")
            }

            // A network error stops polling and clears the loading dialog.
            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test", "upload+++++++++++++++++ meg:$meg")
            }
        })
    }

    private fun download() {
        val data = JSONObject()
        data.put("handle_type", handleType)
        data.put("file_key", fileKey)
        data.put("token", SaveUtil.token)
        DownloadUtils.getInstance().postJson(ApiConfig.download, data.toString(), object : DownloadUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                // Returns early when Gson yields null for the response.
                val bean = Gson().fromJson(data.toString(), DownloadBean::class.java) ?: return
                // Keeps only the last path segment, so "a/b/out.zip" becomes "out.zip"; empty, "."
                // and ".." are rejected so the name refers to a file inside aPath and not the
                // directory or its parent.
                val fileName = File(bean.data.oss_name).name
                if (fileName.isEmpty() || fileName == "." || fileName == "..") {
                    hideLoadings()
                    return
                }
                // Runs as soon as the result URL arrives, before the file download itself starts.
                SaveUtil.setVipType()
                // Converted files are saved under tellebex/down/ on external storage, named after
                // the last segment of oss_name.
                val aPath = Environment.getExternalStorageDirectory().path + "/tellebex/down/"
                OkGo.get<File>(bean.data.oss_url)
                    .tag(this)
                    .execute(object : FileCallback(aPath, fileName) {
                        override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                            super.onStart(request)
                        }

                        override fun downloadProgress(progress: Progress) {
                            Logger.d(TAG, "downloadProgress: +++++++++++++$progress")
                        }

                        override fun onSuccess(response: Response<File>?) {
                            Logger.d(TAG, "onSuccess: +++++++++++++")
                            // The type is the text after the last dot, so "a.b.zip" gives "zip".
                            val intent = Intent(
                                this@PDFImgActivity,
                                FileZipActivity::class.java
                            )
                            // "file" carries a FileInfo built from the saved local copy, while
                            // "path" is the remote oss_url and "isPhoto" is always true.
                            intent.putExtra(
                                "file", Gson().toJson(
                                    FileUtil.getFileInfoFromFile(
                                        File(aPath + fileName)
                                    )
                                )
                            )
                            intent.putExtra(
                                "type",
                                fileName.substringAfterLast(".")
                            )
                            intent.putExtra("path", bean.data.oss_url)
                            intent.putExtra("isPhoto", true)
                            startActivity(intent)
                            // Finishing removes this screen, so going back from FileZipActivity
                            // does not return here.
                            finish()
                        }

                        // A failed file download only clears the loading dialog; isFile is already
                        // false, so the next click retries the download without converting again.
                        override fun onError(response: Response<File>) {
                            Logger.d(TAG, "onError: +++++++++++++")
                            hideLoadings()
                        }
                    })
            }

            // Handles failure of the request for the download URL, as opposed to the file transfer
            // itself.
            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test", "支付数据 meg:$meg")
            }
        })
    }

    /**
     * Uses the shared file display layout, which must contain file_name, file_size, file_icon and
     * download, since initView looks them up.
     */
    override fun layoutId(): Int {
        return R.layout.activity_file_show
    }

    override fun initData() {

    }
}
