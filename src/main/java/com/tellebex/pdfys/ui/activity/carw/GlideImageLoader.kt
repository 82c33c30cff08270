package com.tellebex.pdfys.ui.activity.carw

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.rain.crow.impl.ImageLoader

/** Draws the photo picker's thumbnails (pictures and video frames) with Glide. */
class GlideImageLoader : ImageLoader {
    override fun displayImage(context: Context, path: String, imageView: ImageView) {
        Glide.with(context).load(path).into(imageView)
    }
}
