/*
 * Runs a conversion of one picked file to CAD, from a button tap through server checks, upload,
 * polling and download. A tap with a token set posts to the function endpoint. Its reply either
 * opens the VIP screen or starts the upload, which goes through UploadService with a "dwg" data
 * format. The upload result arrives as an SdkEventBean on LiveEventBus and gives the fileKey used
 * by polling and download. Once polling reports state 3, isFile becomes false, so later taps
 * download directly. Download fetches the result to external storage and hands it to
 * FileZipActivity.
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
import org.json.JSONObject
import java.io.File
import java.util.HashMap

class PDF2CADActivity : BasePayActivity() {

    /**
     * Raw JSON of the picked file, read from the "file" extra and parsed into fileInfo.
     */
    private var fileJson: String? = null
    /**
     * Starts true, but initView overwrites it with false whenever the "isPhoto" extra is absent.
     */
    private var isPhoto = true
    private lateinit var fileInfo: FileInfo
    /**
     * Replaced in initView by SaveUtil.sdkHandleType; the same value is sent in the upload,
     * polling and download requests so they refer to one job.
     */
    private var handleType = "pdf2cad"
    /**
     * Empty until an upload event with code 0 supplies the server's file_key.
     */
    private var fileKey = ""
    /**
     * True until polling reports state 3; getData then skips the upload and goes straight to
     * download.
     */
    private var isFile = true
    /**
     * Guards the LiveEventBus registration so repeated uploads in one activity share a single
     * observer instead of stacking handlers.
     */
    private var isObserving = false

    override fun layoutId(): Int {
        return R.layout.activity_file_show
    }

    override fun initView() {
        setTop(SaveUtil.sdkType.toString())
        if (intent != null) {
            fileJson = intent.getStringExtra("file")
            isPhoto = intent.getBooleanExtra("isPhoto", false)
            // fileInfo is assigned only here, so upload and the header views need the activity to
            // be started with a "file" extra.
            fileInfo = Gson().fromJson(fileJson, FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text =
                FileUtil.FormetFileSize(fileInfo.fileSize)
            // Photos show their own content, with a fallback drawable if loading fails; other
            // files show an icon chosen from the file path.
            if (isPhoto) {
                Glide.with(this)
                    .load(fileInfo.filePath)
                    .error(R.drawable.image)
                    .into(findViewById<ImageView>(R.id.file_icon))
            } else {
                Glide.with(this).load(
                    FileUtil.getFileTypeImageId(
                        this,
                        fileInfo.filePath
                    )
                ).fitCenter()
                    .into(findViewById<ImageView>(R.id.file_icon))
            }
        }
        handleType = SaveUtil.sdkHandleType.toString()
        findViewById<Button>(R.id.download).click {
            // Without a token the tap only opens login, and nothing is uploaded or downloaded.
            if (SaveUtil.token.isNotNull) {
                payVersion()
                requestData()
                getData()
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }
    }

    override fun start() {

    }

    fun getData() {
        val json = JSONObject()
        json.put("token", SaveUtil.token)
        json.put("app_id", 353)
        json.put("name", SaveUtil.sdkType.toString())
        Logger.d("test", "getData++++++++++++ name:${SaveUtil.sdkType}")
        OkHttpUtils.getInstance().postJson(ApiConfig.function, json.toString(), object :
            OkHttpUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "getData+++++++++++ data:$data")
                val bean = Gson().fromJson(data.toString(), FunctionBean::class.java)
                // Status 2 diverts to the VIP screen; any other status continues with upload or
                // download depending on isFile.
                if (bean.status == 2) {
                    startActivity(Intent(this@PDF2CADActivity, VipActivity::class.java))
                } else {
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

    /**
     * Sends the file together with the handle type and a JSON option asking for dwg output.
     */
    private fun upload() {
        val filePath = fileInfo.filePath
        val file = File(filePath)
        val json = JSONObject()
        json.put("data_format", "dwg")
        val map = HashMap<String, String>()
        map["handle_type"] = handleType
        map["option"] = json.toString()
        Logger.d("test", "upload+++++++++++++++++ ${fileInfo.filePath}")
        Logger.d("test", "upload+++++++++++++++++ data:$map")
        Logger.d("test", "upload+++++++++++++++++ data:$json")
        // The upload starts on every call, while the observer below is registered only on the
        // first call.
        UploadService.upload(this, file, map)
        if (isObserving) return
        isObserving = true
        // The observer is tied to this activity's lifecycle, and any event stops the upload
        // service before the result is checked.
        LiveEventBus.get(SdkEventBean::class.java).observe(this) {
            UploadService.stopService(this@PDF2CADActivity)
            if (it != null) {
                // Only code 0 continues to polling; other codes hide the loader without a message,
                // and a null event shows the upload-failure toast.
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
     * Asks for the conversion state of fileKey and reads only the first entry in data. States 1
     * and 4 repeat the request as soon as the reply arrives, with no delay.
     */
    private fun getPollings() {
        val map = HashMap<String, String>()
        map["handle_type"] = handleType
        map["file_key"] = fileKey
        OkHttpUtils.getInstance().getFileJson(SdkApiConfig.getPollings, map, object :
            OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                val bean = Gson().fromJson(data.toString(), PollingsBean::class.java)
                // State 3 means the result is ready, so it flips isFile, relabels the button and
                // downloads in one step.
                if (bean.data[0].state == 3) {
                    isFile=false
                    findViewById<Button>(R.id.download).text = "前往下载"
                    hideLoadings()
                    showLoadings("正在下载中")
                    download()
                } else if (bean.data[0].state == 1 || bean.data[0].state == 4) {
                    // conversion still in progress, ask again
                    getPollings()
                } else {
                    hideLoadings()
                    showToastFailure("转换失败")
                }
                Logger.d("test", "upload+++++++++++++++++ data:$data")
            }

            // A network error ends polling with isFile still true, so the next tap uploads the
            // file again.
            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test", "upload+++++++++++++++++ meg:$meg")
            }

        })
    }

    /**
     * Asks the download endpoint for the converted file's URL and name, then fetches the file with
     * OkGo.
     */
    private fun download() {
        val json = JSONObject()
        json.put("handle_type", handleType)
        json.put("file_key", fileKey)
        json.put("token",SaveUtil.token)
        DownloadUtils.getInstance().postJson(ApiConfig.download, json.toString(), object :
            DownloadUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                // A null parse result returns early, and the loader shown before the download
                // stays visible.
                val bean = Gson().fromJson(data.toString(), DownloadBean::class.java) ?: return
                // Runs before the file transfer starts, so it happens even if the transfer later
                // fails.
                SaveUtil.setVipType()
                // Saved files go under a fixed folder in external storage; the trailing slash is
                // relied on when the path is rebuilt in onSuccess.
                val destDir = Environment.getExternalStorageDirectory().path + "/tellebex/down/"
                val fileName = downloadFileName(bean.data.oss_name)
                OkGo.get<File>(bean.data.oss_url)     // 请求方式和请求url
                    .tag(this)
                    .execute(object :
                        FileCallback(destDir, fileName) {
                        override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                            super.onStart(request)
                        }

                        override fun onSuccess(response: com.lzy.okgo.model.Response<File>?) {
                            Logger.d(TAG, "onSuccess: +++++++++++++")
                            val intent = Intent(this@PDF2CADActivity, FileZipActivity::class.java)
                            // destDir ends with "/", so plain concatenation gives the saved
                            // file's full path.
                            intent.putExtra("file", Gson().toJson(FileUtil.getFileInfoFromFile(File(destDir+fileName))))
                            // The text after the last dot, so "plan.dwg" and "plan.v2.dwg"
                            // both give "dwg".
                            val type = bean.data.oss_name.substringAfterLast(".")
                            intent.putExtra("type",type)
                            intent.putExtra("path",bean.data.oss_url)
                            intent.putExtra("isPhoto",false)
                            // Finishing after the hand-off removes this screen from the back
                            // stack.
                            startActivity(intent)
                            finish()
                        }

                        // Only the loader is hidden; isFile stays false, so the next tap requests
                        // the download again.
                        override fun onError(response: com.lzy.okgo.model.Response<File>)

              {
                  Logger.d(TAG, "onError: +++++++++++++")
                  hideLoadings()
              }

              override fun downloadProgress(progress: Progress)

                { Logger . d (TAG, "downloadProgress: +++++++++++++$progress");


              }
          })

          }
          // Errors from the download-URL request hide the loader and are logged only.
          override fun onError(meg: String?)

                { hideLoadings()
                Logger.d("test", "支付数据 meg:$meg")
          }
          })
      }

    /**
     * Keeps only the last path segment of the server-supplied name, so "a/b/plan.dwg" and
     * "../plan.dwg" both give "plan.dwg". A bare "." or ".." gives an empty string.
     */
    private fun downloadFileName(name: String): String {
        val base = File(name).name
        return if (base == "." || base == "..") "" else base
    }

    override fun initData() {

    }
}
