package com.tellebex.pdfys.utils

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast

fun <T : View> T.click(block: (T) -> Unit) = setOnClickListener { block(this) }

/** True for a value that is neither null nor an empty text. */
val Any?.isNotNull: Boolean get() = this != null && (this !is CharSequence || this.isNotEmpty())

fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

fun String.loge(msg: String) = Log.e(this, msg)
