/*
 * Sends one chosen file through a server-side conversion and then opens the converted result. The
 * file arrives as JSON in the "file" extra and is shown by name, size and icon. Pressing download
 * checks the token, and getData asks the function endpoint whether this account may run the
 * conversion. If it may, upload hands the file to UploadService, an event-bus observer takes the
 * returned file key, getPollings repeats until the job reports state 3, and download fetches a
 * link and saves the file before opening FileZipActivity. fileKey, format, handleType and isFile
 * are shared across these steps, so each step relies on the earlier ones having set them.
 */
package com.tellebex.pdfys.ui.activity.file

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Environment
import android.view.View
import androidx.lifecycle.Observer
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
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import org.json.JSONObject
import java.io.File
import java.util.HashMap

class PDFActivity : BasePayActivity() {
    /**
     * Raw JSON from the "file" extra, parsed into fileInfo.
     */
    private var fileJson: String? = null
    /**
     * Set only inside the intent check in initView; upload later reads its filePath.
     */
    private lateinit var fileInfo: FileInfo
    /**
     * Replaced in initView by the "isPhoto" extra, which defaults to false. It picks whether the
     * icon shows the file itself or an icon for its type.
     */
    private var isPhoto = true
    override fun layoutId(): Int {
        return R.layout.activity_pdf
    }

    /**
     * initView overwrites this default with SaveUtil.sdkHandleType. Upload, polling and download
     * all send it as handle_type.
     */
    private var handleType = "pdf2cad"
    /**
     * Empty until an upload event with code 0 sets it; getPollings and download both send it.
     */
    private var fileKey = ""
    /**
     * Sent as page_value. It stays "jpg" until a tab is checked; tab1 sets "1" and tab2 sets the
     * trimmed text of etContent.
     */
    private var format = "jpg"
    override fun initView() {
        setTop(SaveUtil.sdkType.toString())
        if (intent != null) {
            fileJson = intent.getStringExtra("file")
            isPhoto = intent.getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson(fileJson, FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text = FileUtil.FormetFileSize(fileInfo.fileSize)
            if (isPhoto) {
                // Loads the file path as an image and falls back to R.drawable.image if loading
                // fails.
                Glide.with(this).load(fileInfo.filePath).error(R.drawable.image).into(findViewById<ImageView>(R.id.file_icon))
            } else {
                // For files that are not photos, FileUtil picks an icon resource from the path.
                Glide.with(this).load(FileUtil.getFileTypeImageId(this, fileInfo.filePath)).fitCenter().into(findViewById<ImageView>(R.id.file_icon))
            }
        }
        handleType = SaveUtil.sdkHandleType.toString()
        // With a token, this calls payVersion, requestData and getData in that order. Only
        // getData's reply drives the conversion in this class.
        findViewById<Button>(R.id.download).click {
            if (SaveUtil.token.isNotNull) {
                payVersion()
                requestData()
                getData()
            } else {
                // Without a token only the login screen opens, and no request is sent.
                startActivity(Intent(this@PDFActivity, LoginActivity::class.java))
            }
        }
        if (intent != null) {
            fileJson = intent.getStringExtra("file")
            isPhoto = intent.getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson(fileJson, FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text = FileUtil.FormetFileSize(fileInfo.fileSize)
            if (isPhoto) {
                Glide.with(this).load(fileInfo.filePath).error(R.drawable.image).into(findViewById<ImageView>(R.id.file_icon))
            } else {
                Glide.with(this).load(FileUtil.getFileTypeImageId(this, fileInfo.filePath)).fitCenter().into(findViewById<ImageView>(R.id.file_icon))
            }
        }
        handleType = SaveUtil.sdkHandleType.toString()

        // Tab 2 shows etContent; upload() reads the pages typed there while tab 2 is checked.
        findViewById<RadioGroup>(R.id.radio).setOnCheckedChangeListener { group, i ->
            val count: Int = group.childCount
            if (count > 0) {
                for (j in 0 until count) {
                    // Only the child whose id matches the checked id is handled, and only tab1 and
                    // tab2 change state.
                    if (group.getChildAt(j).id == i) {
                        if (i == R.id.tab1) {
                            format = "1"
                            findViewById<EditText>(R.id.etContent).visibility = View.GONE
                        } else if (i == R.id.tab2) {
                            findViewById<EditText>(R.id.etContent).visibility = View.VISIBLE
                            // This reads the text only at the moment tab2 is checked; upload reads
                            // it again, so later edits still count.
                            format = findViewById<EditText>(R.id.etContent).editableText.toString()
                                .trim()
                        }
                    }
                }
            }
        }
    }

    override fun start() {
    }

    override fun initData() {
    }

    /**
     * Posts the token, app_id and sdkType name to the function endpoint. The reply decides between
     * the VIP screen, upload and download.
     */
    fun getData() {
        val data = JSONObject()
        data.put("token", SaveUtil.token)
        data.put("app_id", 353)
        data.put("name", SaveUtil.sdkType.toString())
        // Parses a copy of the payload and masks its token, so the real token is not logged.
        Logger.d("test", "getData++++++++++++ data:${JSONObject(data.toString()).put("token", "***")}")
        OkHttpUtils.getInstance().postJson(ApiConfig.function, data.toString(), object : OkHttpUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(response: JSONObject) {
                Logger.d("test", "getData+++++++++++ data:$response")
                val bean = Gson().fromJson(response.toString(), FunctionBean::class.java)
                // Status 2 opens VipActivity and stops the flow; any other status continues.
                if (bean.status == 2) {
                    startActivity(
                        Intent(
                            this@PDFActivity,
                            VipActivity::class.java
                        )
                    )
                } else {
                    // isFile stays true until a poll reports state 3. After that, another press
                    // skips upload and polling and downloads again with the stored fileKey.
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

            // Errors are only logged, and no loader has been shown at this point.
            override fun onError(response: String?) {
                Logger.d("test", "getData+++++++++++++ meg:$response")
            }
        }

        )
    }

    /**
     * Set to false by getPollings once conversion finishes; getData reads it to choose upload or
     * download.
     */
    private var isFile = true
    /**
     * Makes sure only one observer is added, however many times upload runs.
     */
    private var isObserving = false
    private fun upload() {
        val path = fileInfo.filePath
        val file = File(path)
        // Re-reads etContent only while tab2 is checked. Otherwise format keeps its last value,
        // which is "jpg" if no tab was ever chosen.
        if (findViewById<RadioGroup>(R.id.radio).checkedRadioButtonId == R.id.tab2)
            format = findViewById<EditText>(R.id.etContent).editableText.toString().trim()
        val data = JSONObject()
        // With tab1 the option string becomes {"page_value":"1","page_type":"all"}, and it is put
        // into the map as text.
        data.put("page_value", format)
        data.put("page_type", "all")

        val map = HashMap<String, String>()
        map.put("handle_type", handleType)
        map.put("option", data.toString())
        Logger.d("test", "upload+++++++++++++++++ " + fileInfo.filePath)
        Logger.d("test", "upload+++++++++++++++++ data:$map")
        Logger.d("test", "upload+++++++++++++++++ data:$data")
        // The upload runs in the service, and its result comes back through LiveEventBus rather
        // than a return value.
        UploadService.upload(this, file, map)
        if (isObserving) return
        isObserving = true
        // The first upload call adds the one observer, which lives as long as this activity. Any
        // event, success or not, stops the upload service first. A non-zero code hides the loader
        // without a toast; a null event shows "上传失败".
        LiveEventBus.get(SdkEventBean::class.java).observe(this, Observer { sdkEventBean: SdkEventBean? ->
            UploadService.stopService(this)
            if (sdkEventBean != null) {
                if (sdkEventBean.code == 0) {
                    // Code 0 stores the returned file key and starts polling with it.
                    fileKey = sdkEventBean.data.file_key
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
     * Sends handle_type and file_key and reads the state of the first data entry. State 3 means
     * the job is done, 1 or 4 means it is still running, and any other value is a failure.
     */
    private fun getPollings() {
        val map = HashMap<String, String>()
        map.put("handle_type", handleType)
        map.put("file_key", fileKey)
        OkHttpUtils.getInstance().getFileJson(SdkApiConfig.getPollings, map, object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(response: JSONObject) {
                val bean = Gson().fromJson(response.toString(), PollingsBean::class.java)
                if (bean.data[0].state == 3) {
                    // Clearing isFile marks the conversion done, so later presses of the same
                    // button go straight to download.
                    isFile = false
                    findViewById<Button>(R.id.download).text = "前往下载"
                    hideLoadings()
                    showLoadings("正在下载中")
                    download()
                } else if (bean.data[0].state == 1 || bean.data[0].state == 4) {
                    // conversion still running, poll again
                    getPollings()
                } else {
                    hideLoadings()
                    showToastFailure("转换失败")
                }
                Logger.d("test", "upload+++++++++++++++++ data:$response")
            }

            override fun onError(response: String?) {
                // A failed poll hides the loader and ends polling without a toast.
                hideLoadings()
                Logger.d("test", "upload+++++++++++++++++ meg:$response")
            }
        }
        )
    }

    /**
     * Posts handle_type, file_key and token. The reply supplies oss_url and oss_name, which name
     * the file to fetch and save.
     */
    private fun download() {

        val data =
            JSONObject()
        data.put("handle_type", handleType)
        data.put("file_key", fileKey)
        data.put("token", SaveUtil.token)
        DownloadUtils.getInstance().postJson(ApiConfig.download, data.toString(), object : DownloadUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(response: JSONObject) {
                // Runs on every successful reply, before the body is parsed.
                SaveUtil.setVipType()
                val bean = Gson().fromJson(response.toString(), DownloadBean::class.java)
                if (bean == null) {
                } else {
                    // The saved file is destDir plus oss_name. For example, "plan.dwg" lands at
                    // .../tellebex/down/plan.dwg under external storage.
                    val destDir = Environment.getExternalStorageDirectory().path + "/tellebex/down/"
                    val request = OkGo.get<File>(
                        bean.data.oss_url
                    ).tag(this)
                    request.execute(object : FileCallback(destDir, bean.data.oss_name) {
                        override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                            super.onStart(request)
                        }

                        override fun onSuccess(response: Response<File>?) {
                            Logger.d(TAG, "onSuccess: +++++++++++++")
                            // Builds a FileInfo from the saved local file for the next screen.
                            val intent = Intent(this@PDFActivity, FileZipActivity::class.java)
                            intent.putExtra("file", Gson().toJson(
                                FileUtil.getFileInfoFromFile(File(destDir +bean.data.oss_name))
                            ))
                            // The type is the text after the last dot. For example, "a.tar.gz"
                            // gives "gz" and "plan.dwg" gives "dwg".
                            val type = bean.data.oss_name.substringAfterLast(".")
                            intent.putExtra("type", type)
                            // Passes the remote URL, not the local path, as "path".
                            intent.putExtra("path", bean.data.oss_url)
                            intent.putExtra("isPhoto", false)
                            startActivity(intent)
                            // Closing this screen means back does not return to the finished
                            // conversion.
                            finish()
                        }

                        override fun onError(response: Response<File>) {
                            Logger.d(TAG, "onError: +++++++++++++")
                            // A failed file fetch only hides the loader and logs.
                            hideLoadings()
                        }

                        override fun downloadProgress(progress: Progress) {
                            Logger.d(TAG, "downloadProgress: +++++++++++++$progress")
                        }

                    }
                    )
                }
            }

            override fun onError(response: String?) {
                // A failed link request hides the loader and logs the message.
                hideLoadings()
                Logger.d("test", "支付数据 meg:$response")
            }
        }

        )
    }
}
