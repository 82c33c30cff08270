/*
 * A thin wrapper that sends debug messages to Android's log.
 */
package com.tellebex.pdfys.utils

import android.util.Log

object Logger {
    fun d(tag: String, msg: String) = Log.d(tag, msg)
}
