/*
 * RecyclerView adapter that shows each News in a list as a card with an image, title, category
 * name and reformatted date. Tapping a card navigates to the news detail destination, with the
 * item's fields packed into a bundle. onCreateViewHolder inflates the card layout, and
 * onBindViewHolder passes the item at that position to ViewHolder.bindItems. bindItems then looks
 * up and fills every view each time a card is bound.
 */
package com.obrizo.swimin.app.news

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.R
import com.obrizo.swimin.storage.model.domain.News
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat

/**
 * The adapter reads newsList directly by position and size, so it shows whatever the list holds
 * when each card is bound.
 */
class NewsAdapter(private val newsList: ArrayList<News>) : RecyclerView.Adapter<NewsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(item: News){
            // An empty image string skips the URL load and shows the placeholder drawable itself;
            // otherwise the placeholder shows only while the URL is loading.
            if (item.immagine != ""){
                Glide.with(itemView.context)
                    .load(item.immagine)
                    .placeholder(R.drawable.placeholder_news)
                    .fitCenter()
                    .into(itemView.findViewById(R.id.cardview_news_immagine) as AppCompatImageView)
            } else {
                Glide.with(itemView.context)
                    .load(R.drawable.placeholder_news)
                    .fitCenter()
                    .into(itemView.findViewById(R.id.cardview_news_immagine) as AppCompatImageView)
            }

            itemView.findViewById<AppCompatTextView>(R.id.cardview_news_titolo).text = item.titolo
            itemView.findViewById<AppCompatTextView>(R.id.cardview_news_categoria).text = item.nome_categoria

            // item.data must match year-month-day followed by 24-hour time. The output keeps only
            // the abbreviated weekday, the two-digit day and the abbreviated month. Neither format
            // is given a locale, so both use the device default.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val outputFormat = SimpleDateFormat("EEE, dd LLL")
            itemView.findViewById<AppCompatTextView>(R.id.cardview_news_data).text = outputFormat.format(inputFormat.parse(item.data))

            // The listener is set again on every bind and replaces the previous one, so a recycled
            // card always navigates with its current item.
            itemView.findViewById<ConstraintLayout>(R.id.cardview_news_mainLayout).setOnClickListener {

                // The detail screen receives the raw fields, including the unformatted date
                // string, rather than the News object.
                val bundle = bundleOf("categoria" to item.nome_categoria, "data" to item.data, "titolo" to item.titolo,
                    "testo" to item.testo, "immagine" to item.immagine)
                itemView.findNavController().navigate(R.id.nav_news_detail,bundle)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder{
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.cardview_news, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = newsList[position]
        holder.bindItems(item)
    }

    override fun getItemCount(): Int {
        return newsList.size
    }
}
