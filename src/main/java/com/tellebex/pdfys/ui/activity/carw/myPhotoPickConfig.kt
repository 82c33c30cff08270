package com.tellebex.pdfys.ui.activity.carw

import android.content.Context
import com.rain.crow.controller.PhotoPickConfig

/**
 * The app's entry to the photo picker: `myPhotoPickConfig.Builder(activity)` takes the picker's
 * options, `setCallback { list -> }` receives the picked items and `build()` opens the picker.
 * Kotlin cannot read PhotoPickConfig's Java constants through another class name, so the companion
 * repeats the ones callers use.
 */
class myPhotoPickConfig private constructor() {

    /** activity: the opening Activity; a detached Fragment's null falls back to PhotoPick's application context. */
    class Builder(activity: Context?) : PhotoPickConfig.Builder(activity)

    companion object {
        const val GRID_SPAN_COUNT = PhotoPickConfig.GRID_SPAN_COUNT
        const val MODE_PICK_MORE = PhotoPickConfig.MODE_PICK_MORE
        const val MIME_TYPE_IMAGE = PhotoPickConfig.MIME_TYPE_IMAGE
        const val MIME_TYPE_VIDEO = PhotoPickConfig.MIME_TYPE_VIDEO
    }
}
