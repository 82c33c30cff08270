/*
 * Holds a download answer: result code, optional message, and the stored file's oss_url and
 * oss_name.
 */
package com.tellebex.pdfys.Bean

data class DownloadBean(val code: Int, val msg: String?, val data: Data) {
    data class Data(val oss_url: String, val oss_name: String)
}
