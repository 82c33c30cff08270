package com.tellebex.pdfys.utils

import com.tellebex.pdfys.R
import com.tellebex.pdfys.base.AppGlobals

object APKVersionCodeUtils {
    /** The channel, from the channel setting (R.string.channel). */
    fun getFlavor(): String = AppGlobals.application.getString(R.string.channel)
}
