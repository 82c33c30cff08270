/*
 * One shared OkHttp client sits behind every JSON call. postJson, getJson and getFileJson each
 * build a Request and all pass it to send, which enqueues it and turns the answer into exactly one
 * callback on the main thread. getFileJson adds the stored token header, and DownloadUtils sends
 * through this same send.
 */
package com.tellebex.pdfys.utils

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * JSON requests on OkHttp. A 2xx answer with a JSON body reaches onSuccess, anything else onError,
 * both on the main thread.
 */
class OkHttpUtils private constructor() {
    interface HttpCallBack {
        fun onSuccess(data: JSONObject)
        fun onError(meg: String?)
    }

    val client = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())

    fun postJson(url: String, json: String, callBack: HttpCallBack) =
        send(Request.Builder().url(url).post(json.toRequestBody(JSON)).build(), callBack)

    fun getJson(url: String, params: Map<String, String>, callBack: HttpCallBack) =
        send(Request.Builder().url(query(url, params)).build(), callBack)

    /** A GET to the conversion server, with its token. */
    fun getFileJson(url: String, params: Map<String, String>, callBack: HttpCallBack) =
        send(Request.Builder().url(query(url, params)).header("token", SaveUtil.sdkToken ?: "").build(), callBack)

    private fun query(url: String, params: Map<String, String>) =
        url.toHttpUrl().newBuilder().apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }.build()

    fun send(request: Request, callBack: HttpCallBack) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { callBack.onError(e.message) }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read inside use so that the response gets closed, and it can be read
                // only once.
                val body = response.use { it.body?.string() }
                // Only a 2xx status whose body parses as a JSON object counts as success. A 200
                // with body [] fails to parse and reaches onError as "200 []", and a 500 with body
                // oops gives "500 oops".
                val data = if (response.isSuccessful) runCatching { JSONObject(body ?: "") }.getOrNull() else null
                handler.post {
                    if (data != null) callBack.onSuccess(data) else callBack.onError("${response.code} $body")
                }
            }
        })
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * Created on the first getInstance, so every caller shares one client and its connection
         * pool.
         */
        private val utils by lazy { OkHttpUtils() }
        fun getInstance() = utils
    }
}
