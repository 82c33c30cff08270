/*
 * Lets the user compress an image on a server at a chosen quality, then downloads the result and
 * opens it in FileZipActivity. A press on the download button calls getData, which checks the
 * function status and then either uploads or downloads. An upload result arrives through
 * LiveEventBus and starts getPollings, which re-requests until the server state allows download.
 * The fields fileKey, isFile, num and handleType carry state between these asynchronous steps, so
 * each step depends on the one before it having set them.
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
import com.tellebex.pdfys.utils.click
import com.tellebex.pdfys.utils.isNotNull
import org.json.JSONObject
import java.io.File
import java.util.HashMap

class IMGCompressActivity : BasePayActivity() {

    /**
     * Parsed in initView from the JSON string in the "file" extra; upload reads its filePath.
     */
    private lateinit var fileInfo: FileInfo
    private var fileJson: String? = null
    private var isPhoto = true
    /**
     * The default is replaced in initView by SaveUtil.sdkHandleType, and the same value is then
     * sent by upload, getPollings and download.
     */
    private var handleType = "pdf2cad"
    /**
     * Stays empty until an upload event with code 0 supplies file_key; getPollings and download
     * both send it.
     */
    private var fileKey = ""
    /**
     * Quality percentage taken from the SeekBar, starting at 70, and sent as data_quality.
     */
    private var num = 70
    /**
     * Becomes false once a poll reports state 3, so a later button press in getData goes straight
     * to download instead of uploading again.
     */
    private var isFile = true
    /**
     * Makes sure the LiveEventBus observer is registered only once; without it every upload would
     * add another observer and each event would be handled several times.
     */
    private var isObserving = false

    override fun layoutId(): Int {
        return R.layout.activity_file_compress
    }

    override fun initView() {
        setTop(SaveUtil.sdkType.toString())
        if (intent != null) {  // 确保 intent 不为空
            fileJson = intent.getStringExtra("file")
            isPhoto = intent.getBooleanExtra("isPhoto", false)
            // Name, size and path shown below all come from this parsed FileInfo.
            fileInfo = Gson().fromJson( fileJson , FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text =
                FileUtil.FormetFileSize(fileInfo.fileSize)
            // If the path cannot be loaded as an image, the icon falls back to the image drawable.
            Glide.with(this)
                .load(fileInfo.filePath)
                .error(R.drawable.image)
                .into(findViewById<ImageView>(R.id.file_icon))
        }
        handleType = SaveUtil.sdkHandleType.toString()
        findViewById<Button>(R.id.download).click{
            // Only a stored token allows the request chain; otherwise the login screen opens and
            // nothing is sent.
            if (SaveUtil.token.isNotNull){
                payVersion()
                requestData()
                getData()
            }else{
                startActivity(Intent(this@IMGCompressActivity, LoginActivity::class.java))
            }
        }
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener{
            @SuppressLint("SetTextI18n")
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                // Updated on every change, whether or not the user caused it (the flag b is
                // ignored), so upload sends the last value shown in seekTv.
                num = i
                findViewById<TextView>(R.id.seekTv).text = "$i%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * Posts the token, app_id and SaveUtil.sdkType name to the function endpoint. A reply with
     * status 2 opens VipActivity. Any other status continues with upload or download, chosen by
     * isFile.
     */
    fun getData(){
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
                    val functionBean = Gson().fromJson(
                        data.toString(),
                        FunctionBean::class.java)
                    if (functionBean.status == 2){
                        startActivity(Intent(this@IMGCompressActivity, VipActivity::class.java))
                    }else{
                        if (isFile){
                            showLoadings("正在上传中")
                            upload()
                        }else{
                            // The current loading indicator is hidden before the download message
                            // is shown, so only one is visible.
                            hideLoadings()
                            showLoadings("正在下载中")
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
     * Builds the option JSON from num, for example num 70 gives
     * {"data_format":"jpg","data_quality":70}, and passes it as a string with handle_type to
     * UploadService.upload.
     */
    private fun upload(){
        val file = File(fileInfo.filePath)
        val option = JSONObject()
        option.put("data_format", "jpg")
        option.put("data_quality", num)
        val params = HashMap<String, String>()
        params["handle_type"] = handleType
        params["option"] =  option.toString()
        Logger.d("test", "upload+++++++++++++++++ "+fileInfo.filePath)
        UploadService.upload(this, file, params)
        if (isObserving) return
        isObserving = true
        // The observer is bound to this activity's lifecycle. Each event stops UploadService
        // first. Code 0 stores the file_key and starts polling, a non-zero code only hides the
        // loading indicator, and a null event also shows an upload failure toast.
        LiveEventBus
            .get(SdkEventBean::class.java)
            .observe(this) {
                UploadService.stopService(this)
                if (it != null) {
                    if (it.code == 0){
                        fileKey = it.data.file_key
                        hideLoadings()
                        showLoadings("正在转换中")
                        getPollings()
                    }else{
                        hideLoadings()
                    }
                }else{
                    hideLoadings()
                    showToastFailure("上传失败")
                }
            }
    }

    /**
     * Sends handle_type and file_key and looks only at the state of the first entry in data.
     */
    private fun getPollings(){
        val params = HashMap<String, String>()
        params["handle_type"] = handleType
        params["file_key"] = fileKey
        OkHttpUtils.getInstance().getFileJson(SdkApiConfig.getPollings,  params ,
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    val pollingsBean = Gson().fromJson(
                        data.toString(),
                        PollingsBean::class.java)
                    // State 3 marks the upload as done (isFile false), relabels the button and
                    // starts the download.
                    if (pollingsBean.data[0].state == 3){
                        isFile = false
                        findViewById<Button>(R.id.download).text = "前往下载"
                        hideLoadings()
                        showLoadings("正在下载中")
                        download()
                    } else if (pollingsBean.data[0].state == 1|| pollingsBean.data[0].state == 4){
                        getPollings()
                    } else{
                        hideLoadings()
                        showToastFailure("转换失败")
                    }

                    Logger.d("test", "upload+++++++++++++++++ data:$data")
                }
                override fun onError(meg: String?) {
                    hideLoadings()
                    Logger.d("test", "upload+++++++++++++++++ meg:$meg")
                }
            })
    }

    /**
     * Posts handle_type, file_key and token to the download endpoint. From the reply it takes
     * oss_url and oss_name, then fetches oss_url with OkGo into tellebex/down/ under external
     * storage, saving it as oss_name.
     */
    private fun download(){
        val data = JSONObject()
        data.put("handle_type", handleType)
        data.put("file_key", fileKey)
        data.put("token", SaveUtil.token)
        DownloadUtils.getInstance().postJson(ApiConfig.download, data.toString(),
            object : DownloadUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    // If Gson returns null for the body, the method stops here and the loading
                    // indicator stays visible.
                    val downloadBean = Gson().fromJson(data.toString(), DownloadBean::class.java) ?:return
                    SaveUtil.setVipType()
                    val fileDir = Environment.getExternalStorageDirectory().path+"/tellebex/down/"
                    OkGo.get<File>(downloadBean.data.oss_url)
                        .tag(this)
                        .execute(object : FileCallback(fileDir, downloadBean.data.oss_name){
                            override fun onStart(request: Request<File, out Request<*, *>>?) {
                                super.onStart(request)
                            }
                            override fun onSuccess(response: Response<File>?) {
                                Logger.d(this@IMGCompressActivity.TAG, "onSuccess: +++++++++++++")
                                // The FileInfo passed on is read from the saved copy at fileDir
                                // plus oss_name, not from the original input file.
                                val intent = Intent(this@IMGCompressActivity, FileZipActivity::class.java)
                                intent.putExtra(
                                    "file",
                                    Gson().toJson(FileUtil.getFileInfoFromFile(File(fileDir+downloadBean.data.oss_name)))
                                )
                                // The text after the last dot becomes the type. For "a.b.jpg"
                                // this gives "jpg".
                                intent.putExtra("type",downloadBean.data.oss_name.substringAfterLast("."))
                                // The remote URL is passed along as well as the local file.
                                intent.putExtra("path",downloadBean.data.oss_url)
                                intent.putExtra("isPhoto",true)
                                startActivity(intent)
                                // Finishing here means going back from FileZipActivity skips this
                                // screen.
                                finish()
                            }

                            // A failed file transfer only hides the loading indicator, with no
                            // message to the user.
                            override fun onError(response: Response<File>) {
                                Logger.d(this@IMGCompressActivity.TAG, "onError: +++++++++++++")
                                hideLoadings()
                            }

                            override fun downloadProgress(progress: Progress) {
                                Logger.d(this@IMGCompressActivity.TAG, "downloadProgress: +++++++++++++$progress")
                            }
                        })
                }
                // A failed download request likewise only hides loading and logs the message.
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
