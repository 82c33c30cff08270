/*
 * Shows a file passed in as JSON and, when the download button is pressed, runs a chain of network
 * steps. getData checks the function status, then chooses between upload and download using
 * isFile. A successful upload event stores fileKey and starts getPollings. A finished conversion
 * sets isFile to false and calls download, which fetches the result into local storage and opens
 * FileZipActivity. The fileKey, isFile, handleType and isObserving fields carry state between
 * these callbacks, so a later press after conversion skips the upload and reuses the stored key.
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
import com.tellebex.pdfys.utils.isNotNull
import com.tellebex.pdfys.utils.click

import java.io.File

import org.json.JSONObject

class Img2PdfActivity : BasePayActivity() {

    /**
     * Assigned only inside the intent block of initView; upload and the header views read it after
     * that.
     */
    private lateinit var fileInfo: FileInfo
    private var fileJson: String? = null
    private var isPhoto = true
    /**
     * The literal is only a starting value, because initView overwrites it from
     * SaveUtil.sdkHandleType before any request is sent.
     */
    private var handleType="pdf2cad"
    /**
     * Stays empty until an upload event with code 0 arrives; both polling and download send it to
     * the server.
     */
    private var fileKey=""
    /**
     * True means the next getData call uploads. The poller sets it to false on state 3, so later
     * presses go straight to download.
     */
    private var isFile=true
    /**
     * Keeps repeated upload calls from registering a second event observer on the same activity.
     */
    private var isObserving = false

    override fun initView() {
        setTop(SaveUtil.sdkType.toString())
        intent?.let {
            fileJson = it.getStringExtra("file")
            // Falls back to false when the extra is absent, even though the field starts out true.
            isPhoto = it.getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson(fileJson, FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text = FileUtil.FormetFileSize(fileInfo.fileSize)
            // A photo shows its own image, or R.drawable.image if loading fails; any other file
            // shows the icon for its file type.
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
        // A logged-in user starts payVersion, requestData and getData in that order. Only
        // getData's callback drives the upload, conversion and download steps.
        findViewById<Button>(R.id.download).click {
            if (SaveUtil.token.isNotNull){
                payVersion()
                requestData()
                getData()
            }else{
                startActivity(Intent(this, LoginActivity::class.java))
            }

        }

    }
    /**
     * Posts the token, app_id 353 and the SDK type name. Status 2 opens VipActivity and stops the
     * chain; every other status continues. onError only logs, so no loading dialog stays open.
     */
    fun getData(){
        val json=JSONObject()
        json.put("token",SaveUtil.token)
        json.put("app_id",353)
        json.put("name", SaveUtil.sdkType.toString())
        Logger.d("test", "getData++++++++++++ data:$json")
        OkHttpUtils.getInstance().postJson(ApiConfig.function, json.toString(), object :
            OkHttpUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {

                Logger.d("test", "getData+++++++++++ data:$data")
                val bean=Gson().fromJson<FunctionBean>(data.toString(), FunctionBean::class.java)
                if (bean.status==2){
                    startActivity(  Intent(this@Img2PdfActivity, VipActivity::class.java))
                }else{
                    if (isFile){
                        showLoadings("正在上传中")
                        upload()
                    }else{
                        // Hides any earlier dialog before showing the download one, because this
                        // branch can follow a finished conversion.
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
     * Sends the file with an empty option on every call. The isObserving check comes after the
     * upload, so only observer registration is skipped on repeat calls.
     */
    private fun upload(){
        val filePath=fileInfo.filePath
        val file=File(filePath)
        val map= HashMap<String,String>()
        map["handle_type"]=handleType
        map["option"]=""
        UploadService.upload(this, file, map)
        if (isObserving) return
        isObserving = true
        // The first upload call adds the one observer, bound to this activity's lifecycle. Any
        // event, success or not, stops UploadService before the code is checked.
        LiveEventBus.get(SdkEventBean::class.java).observe(this) {
            UploadService.stopService(this)
            // A null event shows a failure toast. A non-zero code only hides the dialog, with no
            // message.
            if (it!=null){
                if (it.code==0){
                    fileKey=it.data.file_key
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
    //轮询转换状态
    private fun getPollings(){
        // Polling re-requests straight from the success callback with no delay. For example,
        // responses of states 1, 4 and 3 make three requests and then start the download. Only the
        // first entry of data is checked.
        val map= HashMap<String,String>()
        map["handle_type"]=handleType
        map["file_key"]=fileKey

        OkHttpUtils.getInstance().getFileJson(SdkApiConfig.getPollings, map, object : OkHttpUtils.HttpCallBack{
            override fun onSuccess(data: JSONObject) {
                //状态3转换完成，1、4仍在转换中继续轮询，其他为转换失败
                val bean=Gson().fromJson<PollingsBean>(data.toString(), PollingsBean::class.java)
                if (bean.data[0].state==3){
                    // Switching this makes any later button press reuse fileKey and skip the
                    // upload.
                    isFile=false
                    findViewById<Button>(R.id.download).text="前往下载"
                    hideLoadings()
                    showLoadings("正在下载中")
                    download()
                }else if (bean.data[0].state==1||bean.data[0].state==4){
                    getPollings()
                }else{

                    hideLoadings()
                    showToastFailure("转换失败")
                }

                Logger.d("test","upload+++++++++++++++++ data:$data")
            }

            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test","upload+++++++++++++++++ meg:$meg")

            }
        })
    }
    //下载
    private fun download(){
        // Asks the server for the converted file's storage name and URL, then fetches that URL
        // with OkGo.
        val json=JSONObject()
        json.put("handle_type",handleType)
        json.put("file_key",fileKey)
        json.put("token",SaveUtil.token)
        DownloadUtils.getInstance().postJson(ApiConfig.download, json.toString(), object : DownloadUtils.HttpCallBack{
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                // A null bean returns here without hiding the loading dialog.
                val bean = Gson().fromJson(data.toString(), DownloadBean::class.java) ?: return
                SaveUtil.setVipType()

                // Every result is written under the tellebex/down folder on external storage.
                val parent=Environment.getExternalStorageDirectory().path+"/tellebex/down/"
                // The server-supplied name is reduced to its last path segment, so the file stays
                // inside parent.
                val fileName=localFileName(bean.data.oss_name)
                // The tag is the enclosing callback object, which OkGo can use to find or cancel
                // this request.
                OkGo.get<File>(bean.data.oss_url).tag(this).execute(object : FileCallback(parent,fileName) {
                    override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                        super.onStart(request)
                    }

                    override fun onSuccess(response: Response<File>?) {

                       Logger.d(TAG, "onSuccess: +++++++++++++")

                        val intent=Intent(this@Img2PdfActivity,FileZipActivity::class.java)
                        // Describes the file as it now sits on disk, not the remote object.
                        intent.putExtra("file",Gson().toJson(FileUtil.getFileInfoFromFile(File(parent, fileName))))
                        // The text after the last dot becomes the type; a name with no dot, such
                        // as "download", is passed whole.
                        intent.putExtra("type",fileName.substringAfterLast("."))
                        intent.putExtra("path",bean.data.oss_url)
                        intent.putExtra("isPhoto",false)
                        startActivity(intent)
                        // Closes this screen after FileZipActivity is started, so back navigation
                        // skips it.
                        finish()

                    }

                    // A failed file fetch hides the dialog and logs, with no toast.
                    override fun onError(response: Response<File>) {
                        Logger.d(TAG, "onError: +++++++++++++")
                        hideLoadings()
                    }
                    override fun downloadProgress(progress: Progress) {
                        Logger.d(TAG, "downloadProgress: +++++++++++++${progress}")

                    }
                })
            }
            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test","支付数据 meg:$meg")
            }
        })

    }
    /**
     * Backslashes are first turned into slashes, so "a\b/c.pdf" gives "c.pdf". An empty base, "."
     * or ".." is replaced with "download" so the target never points at the folder itself or its
     * parent.
     */
    private fun localFileName(name: String): String {
        val base = File(name.replace('\\', '/')).name
        return if (base.isEmpty() || base == "." || base == "..") "download" else base
    }

    override fun initData() {


    }

    override fun start() {

    }

    override fun layoutId() = R.layout.activity_file_show
}
