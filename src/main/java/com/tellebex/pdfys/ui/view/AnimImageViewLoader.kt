package com.tellebex.pdfys.ui.view

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** An image view that plays its animation-list background as soon as it is set. */
class AnimImageViewLoader(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    override fun setBackgroundResource(resid: Int) {
        super.setBackgroundResource(resid)
        (background as? AnimationDrawable)?.start()
    }

    fun stopAnimation() {
        (background as? AnimationDrawable)?.stop()
    }
}
