/*
 * Supplies images for Html text: each img source gets a placeholder drawable right away, and Glide
 * loads the URL into that placeholder in the background.
 */
package com.obrizo.swimin.helpers

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide

class CustomHtmlImageGetter(
    private val context: Context,
    private val textView: TextView,
) : Html.ImageGetter {

    override fun getDrawable(source: String): Drawable {
        val drawable = BitmapDrawablePlaceHolder(textView)
        Glide.with(context)
            .load(source)
            .into(drawable)
        return drawable
    }

}
