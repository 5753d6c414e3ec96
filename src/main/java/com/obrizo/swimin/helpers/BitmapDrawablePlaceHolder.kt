/*
 * A Glide target that is also a drawable, so Html can place it in the text at once while the image
 * is still loading. It draws nothing until onResourceReady passes the loaded drawable to
 * setDrawable. setDrawable sizes the wrapper to the image and reassigns the TextView's text so the
 * span is laid out again. The TextView constructor must be used, because setDrawable writes to
 * textView, which only that constructor sets.
 */
package com.obrizo.swimin.helpers

import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.TextView

import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition

class BitmapDrawablePlaceHolder() : BitmapDrawable(), Target<Drawable> {

    /**
     * Stays null until Glide delivers the image, so draw paints nothing before then.
     */
    private var drawable: Drawable? = null
    private lateinit var textView: TextView
    private var request: Request? = null

    constructor(textView: TextView) : this() {
        this.textView = textView
    }

    override fun draw(canvas: Canvas) {
        drawable?.run {
            draw(canvas)
        }
    }

    fun setDrawable(drawable: Drawable) {
        this.drawable = drawable
        // Both bounds use the image's intrinsic size, so a 120x80 image gives bounds 0,0,120,80
        // and the TextView reserves exactly that space.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        //ugly hack so set drawable change gets reflected in textView
        this.textView.text = this.textView.text
    }

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        setDrawable(resource)
    }


    /**
     * Reporting SIZE_ORIGINAL makes Glide load the image at its full size instead of waiting for a
     * view measurement.
     */
    override fun getSize(cb: SizeReadyCallback) {
        cb.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
    }

    /**
     * Glide reads and writes the request through these two methods to track and clear the load.
     */
    override fun getRequest() = request

    override fun setRequest(request: Request?) {
        this.request = request
    }


    override fun onStart() {
        // no-op
    }

    override fun onStop() {
       // no-op
    }

    override fun removeCallback(cb: SizeReadyCallback) {
        // no-op
    }

    override fun onDestroy() {
        // no-op
    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
    }

    override fun onLoadStarted(placeholder: Drawable?) {
    }
}
