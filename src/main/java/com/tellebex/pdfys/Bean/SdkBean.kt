package com.tellebex.pdfys.Bean

/** The conversion server's upload answer. */
data class SdkBean(val code: Int, val msg: String?, val data: Data) {
    data class Data(val file_key: String)
}
