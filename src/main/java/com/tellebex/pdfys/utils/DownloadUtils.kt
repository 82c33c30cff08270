package com.tellebex.pdfys.utils

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/** The download query and the multipart upload, on OkHttpUtils' client. */
class DownloadUtils private constructor() {
    interface HttpCallBack : OkHttpUtils.HttpCallBack

    fun postJson(url: String, json: String, callBack: HttpCallBack) = OkHttpUtils.getInstance().postJson(url, json, callBack)

    /** Posts the fields and the file as a multipart form, with the conversion server's token. */
    fun uploadFileHeader(url: String, map: Map<String, String>, fileName: String, file: File, callBack: HttpCallBack) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            map.forEach { (k, v) -> addFormDataPart(k, v) }
            addFormDataPart("file", fileName, file.asRequestBody("application/octet-stream".toMediaType()))
        }.build()
        OkHttpUtils.getInstance().send(
            Request.Builder().url(url).header("token", SaveUtil.sdkToken ?: "").post(body).build(), callBack)
    }

    companion object {
        private val utils by lazy { DownloadUtils() }
        fun getInstance() = utils
    }
}
