package com.tellebex.pdfys.constant

/** The conversion server's addresses, on the same server-address setting. */
object SdkApiConfig {
    fun getLoginToken() = ApiConfig.base + "sdk/login"
    val upload get() = ApiConfig.base + "sdk/upload"
    val getPollings get() = ApiConfig.base + "sdk/pollings"
    val download get() = ApiConfig.base + "sdk/download"
}
