package com.tellebex.pdfys.ui.adapter

import com.bumptech.glide.Glide
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder

/** Banner pages: each item is a drawable id or an image address, shown with Glide. */
class ImageBannerAdapter(list: MutableList<Any>) : BannerImageAdapter<Any>(list) {
    override fun onBindView(holder: BannerImageHolder, data: Any, position: Int, size: Int) {
        Glide.with(holder.itemView).load(data).into(holder.imageView)
    }
}
