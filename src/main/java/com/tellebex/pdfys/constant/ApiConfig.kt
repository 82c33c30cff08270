/*
 * Builds every backend endpoint by appending a fixed path to the server-address string resource.
 */
package com.tellebex.pdfys.constant

import com.tellebex.pdfys.R
import com.tellebex.pdfys.base.AppGlobals

/** The app backend's addresses, built from the server-address setting (R.string.server_address). */
object ApiConfig {
    /**
     * Read again on every access, so AppGlobals.application must already be set. The resource must
     * end in a slash, because paths such as "api/login" are added directly.
     */
    val base: String get() = AppGlobals.application.getString(R.string.server_address)
    val login get() = base + "api/login"
    val function get() = base + "api/function"
    val member get() = base + "api/member"
    val pay get() = base + "api/pay"
    val download get() = base + "api/download"
    val getHomePdf get() = base + "api/home"
    val requestService get() = base + "api/service"
    val channel get() = base + "api/channel"
    val statistics get() = base + "api/statistics"
}
