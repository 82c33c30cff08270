package com.tellebex.pdfys.base

import android.app.Application
import com.lzy.okgo.OkGo
import com.rain.crow.PhotoPick
import com.tellebex.pdfys.utils.SaveUtil

/**
 * The Application that the manifest names: hands its context to what needs one.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppGlobals.application = this
        SaveUtil.init(this)
        OkGo.getInstance().init(this)
        PhotoPick.init(this)
    }
}
