package com.tellebex.pdfys.base

import androidx.appcompat.app.AlertDialog
import com.tellebex.pdfys.utils.toast

/**
 * A screen that runs a paid function: the channel and membership checks before it, and one
 * loading dialog while it works.
 */
abstract class BasePayActivity : BaseActivity() {
    private var loading: AlertDialog? = null

    fun payVersion() = Channel()

    fun requestData() = requestMember()

    fun showLoadings(text: String) {
        hideLoadings()
        loading = AlertDialog.Builder(this).setMessage(text).setCancelable(false).show()
    }

    fun hideLoadings() {
        loading?.dismiss()
        loading = null
    }

    fun showToastFailure(text: String) = toast(this, text)

    override fun onDestroy() {
        hideLoadings()
        super.onDestroy()
    }
}
