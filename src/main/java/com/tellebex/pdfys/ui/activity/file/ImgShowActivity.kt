/*
 * Takes one image described by a JSON FileInfo extra, lets the user pick an output format, has a
 * server convert the image, and opens the converted file in FileZipActivity. The download button
 * leads through getData to the remote permission check, then to upload through UploadService. The
 * upload result arrives as an SdkEventBean on LiveEventBus and starts getPollings, which repeats
 * until a final state and then calls download. download fetches the file's storage URL and saves
 * the file locally. handleType, fileKey and isFile are shared along this path, and isFile turns a
 * later button press into a plain download.
 */
package com.tellebex.pdfys.ui.activity.file

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Environment
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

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
import com.tellebex.pdfys.Bean.FormatBean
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
import com.tellebex.pdfys.ui.adapter.FormatAdapter
import com.tellebex.pdfys.ui.view.MyRadioGroup
import com.tellebex.pdfys.utils.DownloadUtils
import com.tellebex.pdfys.utils.FileUtil
import com.tellebex.pdfys.utils.Logger
import com.tellebex.pdfys.utils.MyLayoutManager
import com.tellebex.pdfys.utils.OkHttpUtils
import com.tellebex.pdfys.utils.SaveUtil
import com.tellebex.pdfys.utils.click
import com.tellebex.pdfys.utils.isNotNull

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

class ImgShowActivity : BasePayActivity() {
    /**
     * Assigned only inside the intent block of initView; upload and download read it, so they
     * depend on initView having run with a "file" extra.
     */
    private lateinit var fileInfo: FileInfo
    private var fileJson: String? = null
    private var isPhoto = true
    /**
     * Sent as handle_type in the upload, polling and download requests; the default matches the
     * format1 radio button.
     */
    private var handleType = "img2jpg"
    /**
     * Stays empty until an upload event with code 0 arrives; polling and both download requests
     * send it as file_key.
     */
    private var fileKey = ""
    private var pictureBeans: MutableList<FormatBean> = ArrayList()
    private var pictureAdapter = FormatAdapter()
    private var num = -1
    /**
     * True sends the next successful permission check to upload. getPollings sets it to false on
     * state 3, so a later press reuses the existing fileKey and only downloads again.
     */
    private var isFile = true
    /**
     * Set on the first upload so repeated presses, which upload again, never register a second
     * LiveEventBus observer.
     */
    private var isObserving = false
    override fun layoutId(): Int {
        return R.layout.activity_img_show
    }

    /**
     * Fills the file name, size and icon from the extra, builds the format list, maps the radio
     * group to handleType, and gates the download button on login.
     */
    override fun initView() {
        setTop(SaveUtil.sdkType.toString())
        intent?.let {
            fileJson = it.getStringExtra("file")
            isPhoto = it.getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson(fileJson, FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text = FileUtil.FormetFileSize(fileInfo.fileSize)
            // A path that cannot be loaded shows R.drawable.image instead.
            Glide.with(this).load(fileInfo.filePath)
                .error(R.drawable.image)
                .into(findViewById<ImageView>(R.id.file_icon));

        }
        // Clearing first keeps the four labels from being appended twice if initView runs again.
        pictureBeans.clear()
        pictureBeans.add(FormatBean("jpg"))
        pictureBeans.add(FormatBean("png"))
        pictureBeans.add(FormatBean("bmp"))
        pictureBeans.add(FormatBean("icon"))
        var layoutManager = MyLayoutManager()
        layoutManager.isAutoMeasureEnabled = true
        findViewById<RecyclerView>(R.id.imgRV).layoutManager = layoutManager
        pictureAdapter.setList(pictureBeans)
        pictureAdapter.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.imgRV).adapter = pictureAdapter

        findViewById<MyRadioGroup>(R.id.formatRG).setOnCheckedChangeListener { _, i ->
            Log.d(TAG, "initView: ++++++++++++" + i)
            // Any other id leaves handleType as it was, so the last valid choice is kept.
            when (i) {
                R.id.format1 -> handleType = "img2jpg"
                R.id.format2 -> handleType = "img2png"
                R.id.format3 -> handleType = "img2bmp"
                R.id.format4 -> handleType = "img2icon"
                else -> {}
            }
        }
        findViewById<Button>(R.id.download).click {
            // Without a token the user is only sent to LoginActivity; nothing is uploaded. With a
            // token, payVersion and requestData from the base class run before getData.
            if (SaveUtil.token.isNotNull) {
                payVersion()
                requestData()
                getData();
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }
    }

    override fun initData() {
    }

    override fun start() {
    }

    /**
     * Posts token, app_id and the SDK type name to the function endpoint and branches on the
     * parsed FunctionBean status.
     */
    fun getData() {
        val data = JSONObject()
        data.put("token", SaveUtil.token)
        data.put("app_id", 353)
        data.put("name", SaveUtil.sdkType.toString())
        Logger.d("test", "getData++++++++++++ data:" + data)
        OkHttpUtils.getInstance()
            .postJson(ApiConfig.function, data.toString(), object : OkHttpUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "getData+++++++++++ data:" + data)
                    val bean = Gson().fromJson(data.toString(), FunctionBean::class.java)
                    // Status 2 opens VipActivity and stops the flow; every other status continues
                    // to upload or download depending on isFile.
                    if (bean.status == 2) {
                        startActivity(Intent(this@ImgShowActivity, VipActivity::class.java))
                    } else {
                        if (isFile) {
                            showLoadings("正在上传中")
                            upload()
                        } else {
                            // The download branch hides any indicator still showing before it
                            // shows its own.
                            hideLoadings()
                            showLoadings("正在下载中")
                            download()
                        }
                    }

                }

                // A failed request is only logged, and no loading indicator has been shown yet at
                // this point.
                override fun onError(meg: String?) {
                    Logger.d("test", "getData+++++++++++++ meg:" + meg)
                }
            })
    }

    /**
     * Hands the local file and the chosen handle_type to UploadService; the result comes back
     * through the LiveEventBus observer registered below.
     */
    private fun upload() {
        val path = fileInfo.filePath
        val file = File(path)
        val params = HashMap<String, String>()
        params["handle_type"] = handleType
        params["option"] = ""
        Logger.d(TAG, "upload: ++++++++++++" + params)
        UploadService.upload(this, file, params)
        if (isObserving) return
        isObserving = true
        // The first upload adds the one observer, removed with this activity's lifecycle. Any
        // event stops the upload service, whether it succeeded or not.
        LiveEventBus.get(SdkEventBean::class.java).observe(this) {
            UploadService.stopService(this)
            if (it != null) {
                if (it.code == 0) {
                    // This key identifies the uploaded file in the polling and download requests
                    // that follow.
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
        val par: MutableMap<String, String> = HashMap()
        par["handle_type"] = handleType
        par["file_key"] = fileKey
        OkHttpUtils.getInstance()
            .getFileJson(
                SdkApiConfig.getPollings,
                par,
                object : OkHttpUtils.HttpCallBack {
                    override fun onSuccess(data: JSONObject) {
                        val bean = Gson().fromJson(data.toString(), PollingsBean::class.java)
                        Log.d(TAG, "onSuccess: +++++++++++++" + data)
                        // state 3: conversion finished; 1 or 4: still running, poll again
                        if (bean.data.get(0).state == 3) {
                            isFile = false
                            findViewById<Button>(R.id.download).text = "前往下载"
                            hideLoadings()
                            showLoadings("正在下载中")
                            download()
                        } else if (bean.data.get(0).state == 1 || bean.data
                                .get(0).state == 4
                        ) {
                            // A new request is sent as soon as each response arrives, with no
                            // delay between polls.
                            getPollings()
                        } else {
                            hideLoadings()
                            showToastFailure("转换失败")
                        }
                        Logger.d("test", "upload+++++++++++++++++ data:" + data)
                    }

                    // A network error ends polling silently apart from hiding the indicator.
                    override fun onError(meg: String?) {
                        hideLoadings()
                        Logger.d("test", "upload+++++++++++++++++ meg:" + meg)
                    }
                })
    }

    /**
     * Works in two steps: a JSON post to ApiConfig.download returns oss_url and oss_name, then
     * OkGo fetches oss_url into local storage. The url built here is only logged.
     */
    private fun download() {
        val url =
            SdkApiConfig.download + "?file_key=" + fileKey + "&handle_type=" + handleType
        val data = JSONObject()
        data.put("handle_type", handleType)
        data.put("file_key", fileKey)
        data.put("token", SaveUtil.token)
        DownloadUtils.getInstance()
            .postJson(
                ApiConfig.download,
                data.toString(),
                object : DownloadUtils.HttpCallBack {
                    @SuppressLint("SetTextI18n")
                    override fun onSuccess(data: JSONObject) {
                        val bean = Gson().fromJson(data.toString(), DownloadBean::class.java)
                        // A null parse stops the flow without hiding the loading indicator.
                        if (bean == null) {
                            return
                        }
                        // Called once the download info has parsed, before the file fetch starts.
                        SaveUtil.setVipType()
                        Log.d(TAG, "upload: ++++++++++++" + data)
                        Log.d(TAG, "upload: ++++++++++++" + url)
                        // Files are written under the external storage root, in the tellebex/down
                        // folder.
                        val file_path = Environment.getExternalStorageDirectory().path +
                                "/tellebex/down/"
                        // Only the last path segment is kept, so "out/x.png" is saved as
                        // ".../tellebex/down/x.png".
                        val fileName = File(bean.data.oss_name).name
                        Log.d(TAG, "upload: ++++++++++++" + bean.data.oss_url)
                        // Inside this callback, this refers to the anonymous
                        // DownloadUtils.HttpCallBack object, so the OkGo request is tagged with
                        // that object, not the activity.
                        OkGo.get<File>(bean.data.oss_url).tag(this)
                            .execute(object : FileCallback(file_path, fileName) {
                                override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                                    super.onStart(request)
                                }

                                // Rebuilds a FileInfo from the saved file at file_path plus
                                // fileName, the same directory and name given to FileCallback, so
                                // the reopened file matches what was written.
                                override fun onSuccess(response: Response<File>?) {
                                    Logger.d(TAG, "onSuccess: +++++++++++++")

                                    val str = Gson().toJson(
                                        FileUtil.getFileInfoFromFile(
                                            File(
                                                file_path + fileName
                                            )
                                        )
                                    )
                                    val intent = Intent(
                                        this@ImgShowActivity,
                                        FileZipActivity::class.java
                                    )
                                    intent.putExtra("file", str)
                                    // The text after the last dot is kept, so "a.b.png" gives
                                    // "png".
                                    val type: String =
                                        bean.data.oss_name.substringAfterLast(".")
                                    intent.putExtra("type", type)
                                    // The remote URL is passed along as well as the local file
                                    // info.
                                    intent.putExtra("path", bean.data.oss_url)
                                    intent.putExtra("isPhoto", true)
                                    startActivity(intent)
                                    // Finishing removes this screen, so Back from FileZipActivity
                                    // does not return here.
                                    finish()
                                }

                                // A failed file fetch hides the indicator but shows no message.
                                override fun onError(response: Response<File>) {
                                    Logger.d(TAG, "onError: +++++++++++++")
                                    hideLoadings()
                                }

                                override fun downloadProgress(progress: Progress) {
                                    Logger.d(TAG, "downloadProgress: +++++++++++++" + progress)
                                }
                            })
                    }

                    // The download-info request failing also only hides the indicator and logs the
                    // message.
                    override fun onError(meg: String?) {
                        hideLoadings()
                        Logger.d("test", "支付数据 meg:" + meg)
                    }
                })
    }
}
