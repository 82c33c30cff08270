package com.tellebex.pdfys.Event

import com.jeremyliao.liveeventbus.core.LiveEvent
import com.tellebex.pdfys.Bean.SdkBean

/** The conversion server's upload answer, posted by UploadService on LiveEventBus. */
class SdkEventBean(val sdkBean: SdkBean) : LiveEvent {
    val code get() = sdkBean.code
    val data get() = sdkBean.data
}
