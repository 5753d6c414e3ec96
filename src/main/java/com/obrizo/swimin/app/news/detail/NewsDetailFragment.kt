/*
 * Shows one news item built entirely from the fragment's argument bundle: category and title go
 * into text views, a timestamp is reparsed into a short display form, the HTML body is rendered in
 * a WebView with JavaScript off, and a header image is loaded with Glide or replaced by a bundled
 * placeholder. Plus and minus buttons step the WebView's text zoom through resizeTexts, and the
 * back button hands off to the activity's up navigation. No state is held in fields; each view is
 * looked up again on every use.
 */
package com.obrizo.swimin.app.news.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.obrizo.swimin.R
import com.bumptech.glide.Glide

import java.text.SimpleDateFormat

class NewsDetailFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
                             ): View? {

        return inflater.inflate(R.layout.fragment_news_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatImageView>(R.id.news_detail_textPlus)
                .setOnClickListener {
                    resizeTexts(true)
                }

        requireView().findViewById<AppCompatImageView>(R.id.news_detail_textMinus)
                .setOnClickListener {
                    resizeTexts(false)
                }

        requireView().findViewById<AppCompatImageView>(R.id.news_detail_backbutton)
                .setOnClickListener {
                    (activity as AppCompatActivity).onSupportNavigateUp()
                }

        requireView().findViewById<AppCompatTextView>(R.id.news_detail_categoria).text = arguments?.getString(
                "categoria")

        // The stored timestamp is parsed against the year-month-day hour:minute:second pattern;
        // the output keeps only the abbreviated weekday, two-digit day and short month name,
        // dropping the year and time.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val outputFormat = SimpleDateFormat("EEE, dd LLL")
        val formattedData = outputFormat.format(inputFormat.parse(arguments?.getString("data")))

        requireView().findViewById<AppCompatTextView>(R.id.news_detail_data).text = formattedData

        requireView().findViewById<AppCompatTextView>(R.id.news_detail_titolo).text = arguments?.getString(
                "titolo")

        requireView().findViewById<WebView>(R.id.news_detail_abstract).settings.javaScriptEnabled =
                false
        // A missing body is replaced by an empty string, and the HTML is loaded as UTF-8 with an
        // empty base URL.
        requireView().findViewById<WebView>(R.id.news_detail_abstract)
                .loadDataWithBaseURL("", arguments?.getString("testo") ?: "", "text/html", "UTF-8", "")

        // Only an exactly empty string selects the placeholder; a missing key yields null, which
        // is not equal to the empty string and so goes to the first branch.
        if (arguments?.getString("immagine") != "") {
            Glide.with(this)
                    .load(arguments?.getString("immagine"))
                    .centerCrop()
                    .into(requireView().findViewById(R.id.news_detail_image))
        } else Glide.with(this)
                .load(R.drawable.placeholder_news)
                .centerCrop()
                .into(requireView().findViewById(R.id.news_detail_image))
    }

    private fun resizeTexts(increase:Boolean) {

        // Zoom moves in steps of 5 and is allowed only while the current value is below 150 for
        // plus or above 50 for minus; from the WebView default of 100, ten presses of plus reach
        // 150 and the eleventh is ignored.
        var canChange = requireView().findViewById<WebView>(R.id.news_detail_abstract)?.settings?.textZoom?.let {
            if (increase) it < 150
            else it > 50
        } ?: false

        if (canChange) {
            requireView().findViewById<WebView>(R.id.news_detail_abstract)?.apply {
                settings?.textZoom = if (increase) settings.textZoom + 5
                else settings.textZoom - 5
            }
        }

    }

}
