package com.tellebex.pdfys.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppUtils {
    /** The current time as a yyyyMMddHHmmss stamp. */
    val orderTimes: String get() = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
}
